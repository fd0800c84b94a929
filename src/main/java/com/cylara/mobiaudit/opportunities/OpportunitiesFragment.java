/*
 * Shows the current opportunity rows as a list, with one inflated item per row showing title,
 * location, distance, due date, pay, profile and a logo. The rows come from the OpportunityManager
 * singleton's current list, which is handed to the adapter once in onCreateView. The fragment
 * registers as the manager's listener only between onResume and onPause, so logo-loaded callbacks
 * redraw the list only while it is shown. Tapping an item opens the detail screen through the
 * hosting MobiAudit activity, and an apply result that reaches onActivityResult marks the chosen
 * row as applied.
 */
package com.cylara.mobiaudit.opportunities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.NEWmobiAudit.R;
import com.google.android.gms.maps.model.LatLng;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.common.Titled;
import com.cylara.mobiaudit.common.MailboxListener;
import com.cylara.mobiaudit.localization.StringManager;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.opportunities.dao.MailboxRow;
import com.cylara.mobiaudit.util.DateUtils;
import com.cylara.mobiaudit.util.GeoUtils;
import com.cylara.mobiaudit.util.view.HtmlImageGetter;

import java.util.ArrayList;
import java.util.Date;

public class OpportunitiesFragment extends ListFragment implements View.OnClickListener, Titled, MailboxListener,
		OpportunityManager.OpportunityListener {

	/**
	 * Binds each MailboxRow to an item view. The rows field is the very list the manager returned,
	 * so the count and items follow whatever that list holds when the list view asks.
	 */
	private class OpportunitiesAdapter extends BaseAdapter {

		ArrayList<MailboxRow> rows;
		LayoutInflater inflater;
		OpportunityManager manager;
		OpportunitiesFragment fragment;
		private final HtmlImageGetter imageGetter = new HtmlImageGetter();
		/**
		 * Shown while a logo is not on disk yet; it is loaded once per adapter from the fragment's
		 * resources.
		 */
		private Drawable placeholder;

		public OpportunitiesAdapter(ArrayList<MailboxRow> rows,
				LayoutInflater inflater, OpportunityManager manager,
				OpportunitiesFragment fragment) {
			this.rows = rows;
			this.inflater = inflater;
			this.manager = manager;
			this.fragment = fragment;
			this.placeholder = fragment.getResources().getDrawable(
					R.drawable.oo_loading);

		}

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {
			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = inflater.inflate(R.layout.opportunities_list_item, null);

			// views to take action
			view.setClickable(true);
			view.setOnClickListener(fragment);

			final MailboxRow row = rows.get(position);

			// onClick reads these two tags back: the action string picks what to do and the row is
			// the item acted on.
			view.setTag(R.id.keyAction, "summary");
			view.setTag(R.id.keyItem, row);

			TextView title = (TextView) view.findViewById(R.id.title);
			TextView surveyName = (TextView) view
					.findViewById(R.id.surveyName);
			TextView location = (TextView) view.findViewById(R.id.location);
			TextView distance = (TextView) view.findViewById(R.id.distance);
			TextView duedate = (TextView) view.findViewById(R.id.duedate);
			TextView pay = (TextView) view.findViewById(R.id.pay);
			TextView profile = (TextView) view.findViewById(R.id.profile);

			ImageView locationLogo = (ImageView) view
					.findViewById(R.id.locationLogo);

			// fill text elements
			String text = row.getTitle();
			// A null or empty field hides its view instead of leaving a blank line. Title and
			// location name may carry HTML, with image tags resolved by imageGetter, while the
			// city is set as plain text.
			if (text == null || "".equals(text)) {
				title.setVisibility(View.GONE);
			} else {
				title.setVisibility(View.VISIBLE);
				title.setText(Html.fromHtml(text, imageGetter, null));
			}
			
			text = row.getLocationName();
			if (text == null || "".equals(text)) {
				surveyName.setVisibility(View.GONE);
			} else {
				surveyName.setVisibility(View.VISIBLE);
				surveyName.setText(Html.fromHtml(text, imageGetter, null));
			}
			
			text = row.getLocationCity();
			if (text == null || "".equals(text)) {
				location.setVisibility(View.GONE);
			} else {
				location.setVisibility(View.VISIBLE);
				location.setText(text);
			}

			// Distance is computed at most once per row and then stored on it. That happens only
			// when a location fix exists and the row has coordinates; otherwise the row's own
			// distanceInMiles is shown. For example, a computed 3.456 prints as 3.46 with the
			// two-decimal format.
			Double distanceToUser = null;
			if (currentLocation != null) {
				distanceToUser = row.getDistanceCalced();
				if (distanceToUser == null) {
					LatLng rowLocation = row.getLatLng();
					if (rowLocation != null) {
						distanceToUser = GeoUtils.distanceBetween(
								currentLocation, rowLocation);
						row.setDistanceCalced(distanceToUser);
					}
				}
			}
			if (distanceToUser != null) {
				distance.setText(localize("R.string.oppos_distance") + " "
						+ String.format("%1$.2f", distanceToUser) + " (mi)");
			} else {
				distance.setText(localize("R.string.oppos_distance") + " "
						+ row.getDistanceInMiles() + " (mi)");
			}

			Profile profileBO = row.getProfile();
			profile.setText(profileBO.getProfileStringInbox());

			Date date = DateUtils.parseDate(row.getDueDateLocal());
			duedate.setText(localize("R.string.oppos_due_date") + " "
					+ DateUtils.formatDate(date));

			pay.setText(localize("R.string.oppos_pay") + " " + row.getPayRate()
					+ " " + row.getCurrency());

			Drawable drawable = null;
			boolean usePlaceholder = false;
			// A row with a non-blank logo URL uses the decoded logo from the manager. If that logo
			// is not on disk yet, the placeholder is shown unscaled and preloadLogo starts a
			// background download. When the download finishes, onImageLoaded redraws the list.
			if (row.getLocationLogo() != null
					&& !row.getLocationLogo().trim().equals("")) {
				drawable = manager.loadLogoDrawable(row);
				if (drawable == null) {
					// use the placeholder image and start preloading the logo
					usePlaceholder = true;
					drawable = placeholder;
					manager.preloadLogo(row);
				}

				// set background color
				locationLogo.setBackgroundColor(MobiAuditApplication.getAppContext().getResources()
						.getColor(R.color.transparent_color));

				// Maneja la naturaleza de las imagenes.
				// Si el aspect ratio cae entre estos bounds, se escala con
				// center_crop(desborda), en otro caso con fit_center.
				locationLogo.setImageDrawable(drawable);

				if (usePlaceholder) {
					locationLogo.setScaleType(ImageView.ScaleType.CENTER);
				} else {
					// The ratio is width over height. A 100x100 logo gives 1.0, which lies inside
					// the open range from 0.5 to about 1.78, so it is cropped to fill. A 200x100
					// logo gives 2.0 and is fitted whole instead.
					double aspectRatio = (double) drawable.getIntrinsicWidth()
							/ (double) drawable.getIntrinsicHeight();
					if (aspectRatio > 2 / 4d && aspectRatio < 16 / 9d) {
						locationLogo.setScaleType(ImageView.ScaleType.CENTER_CROP);
						Log.d("", "RATIO: CC " + aspectRatio);
					} else {
						locationLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
						Log.d("", "RATIO: FC " + aspectRatio);
					}
				}

			} else {
				// set background color
				locationLogo.setBackgroundColor(MobiAuditApplication.getAppContext().getResources()
						.getColor(R.color.noimage_bg_color));
				// Rows without a logo get the fixed no-image drawable on its own background
				// colour, unscaled.
				drawable = MobiAuditApplication.getAppContext().getResources().getDrawable(
						R.drawable.noimage_new);
				locationLogo.setImageDrawable(drawable);
				locationLogo.setScaleType(ImageView.ScaleType.CENTER);
			}

			return view;
		}
	}

	/**
	 * Sets the text of the layout's android.R.id.empty view, which ListFragment shows when the
	 * adapter has no rows.
	 */
	private void setEmptyText(View root) {
		TextView view = (TextView) root.findViewById(android.R.id.empty);
		view.setText(localize("R.string.message_opportunity_list_empty"));
	}

	/**
	 * Holds the row whose apply screen was opened last, so onActivityResult knows which row to
	 * mark once the result comes back.
	 */
	public static MailboxRow selectedRow = null;
	/**
	 * Taken once in onCreateView; while it is null, getView computes no distances.
	 */
	private Location currentLocation = null;

	private String localize(String key) {
		return StringManager.getInstance().getString(key);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MobiAuditApplication.clearPauseTime();
		OpportunityManager manager = OpportunityManager.getInstance();
		// The adapter keeps this list reference, so a list later put in place by setRows or
		// rebuildRows is not seen by this adapter.
		ArrayList<MailboxRow> rows = manager.getCurrentRows();
		setListAdapter(new OpportunitiesAdapter(rows, inflater, manager, this));

		View root = inflater.inflate(R.layout.opportunities_list, container,
				false);
		setEmptyText(root);
		
		currentLocation = MobiAuditApplication.getInstance().geoBroker.getCurrentFix();

		return root;
	}

	@Override
	public void onPause() {
		// remove as listener
		OpportunityManager.getInstance().setListener(null);
		super.onPause();
	}

	@Override
	public void onResume() {
		// set as listener
		OpportunityManager.getInstance().setListener(this);
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		String action = (String) v.getTag(R.id.keyAction);
		MailboxRow oppo = (MailboxRow) v.getTag(R.id.keyItem);

		// "summary" opens the detail screen. "apply" stores the row and starts ApplyActivity with
		// its survey instance and profile ids, under the same request code that onActivityResult
		// checks.
		if ("summary".equals(action)) {
			MobiAudit activity = (MobiAudit) getActivity();
			activity.openOpportunityDetail(oppo);
			return;
		}

		if ("apply".equals(action)) {
			selectedRow = oppo;
			Intent openSurvey = new Intent(getActivity(), ApplyActivity.class);
			openSurvey.putExtra("EXTRAKEY_INSTANCE_ID",
					oppo.getSurveyInstanceId());
			openSurvey.putExtra("EXTRAKEY_PROFILE_ID",
					oppo.getProfileId());
			startActivityForResult(openSurvey, 34449);
		}
	}

	@Override
	public void onImageLoaded(String key, Boolean success) {
		// Invalidating rebuilds every visible item, so getView runs again and loadLogoDrawable can
		// now read the downloaded file. A failed load leaves the placeholder in place.
		if (success) {
			getListView().invalidateViews();
		}
	}

	@Override
	public void onAliasChanged(String profileId) {
	}

	@Override
	public void onProfileUpdated(Profile profile) {
	}

	@Override
	public String getTitle() {
		return localize("R.string.title_open_opportunities");
	}

	@Override
	public int getNavItemId() {
		return 21;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results without the success extra, including a null intent, are ignored. Only a true
		// success marks selectedRow as applied, refreshes the items and shows a toast.
		if (requestCode == 34449) {
			
			if(data == null || !data.hasExtra("EXTRAKEY_SUCCESS")){
				return;
			}
			
			MobiAudit context = (MobiAudit) this.getActivity();
			boolean success = data.getBooleanExtra("EXTRAKEY_SUCCESS", false);

			if (success) {
				// mark as applied and refresh views in adapter
				selectedRow.setApplyed(true);
				((OpportunitiesAdapter) this.getListAdapter()).notifyDataSetChanged();
				Toast.makeText(context,
						localize("R.string.oppo_apply_success_toast"),
						Toast.LENGTH_SHORT).show();
			}
		}

	}
}
