/*
 * Adapts a SurveyList to inbox rows. getView inflates a row once, caches its child views in a
 * SurveyViewHolder stored as the row's tag and fills the fixed labels. Every call then rebinds all
 * per-survey state through bindSurvey, ending in the bindLocation hook that subclasses override.
 * As a SurveyListManager.Listener, onChanged recomputes whether profile names show, notifies the
 * list and asks the host to refresh its empty state when no surveys are left. Logos come from a
 * shared image cache or from image files already on external storage, never from the network here.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.CustomProperty;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.inbox.InboxSurveysFragment;
import com.cylara.mobiaudit.surveys.ProfileManager;
import com.cylara.mobiaudit.surveys.SurveyList;
import com.cylara.mobiaudit.surveys.SurveyListManager;
import com.cylara.mobiaudit.localization.StringManager;
import com.cylara.mobiaudit.util.DateUtils;
import com.cylara.mobiaudit.util.StringUtils;

import java.util.Date;
import java.util.List;

public class SurveyListAdapter extends BaseAdapter implements SurveyListManager.Listener {
	/**
	 * Zero-length alpha animation from 0.5 to 0.5 that is kept after it ends; starting it on a row
	 * dims the row to half opacity at once, until clearAnimation is called.
	 */
	protected AlphaAnimation grayAnimation = new AlphaAnimation(0.5f, 0.5f);
	/**
	 * True only when more than one profile is active; in that case each row names its survey's
	 * profile.
	 */
	protected boolean showProfile = false;
	protected LayoutInflater inflater;
	private SurveyList surveyList;
	protected InboxSurveysFragment host;
	/**
	 * Due-date colors: the inbox title color normally, and the accent color once the date has
	 * passed.
	 */
	protected int defaultDueColor;
	protected int overdueColor;



	/**
	 * The host must already be attached when the adapter is built, since its resources are read
	 * here for the due colors.
	 */
	public SurveyListAdapter(LayoutInflater inflater, SurveyList list, InboxSurveysFragment host) {
		super();
		grayAnimation.setDuration(0);
		grayAnimation.setFillAfter(true);

		this.inflater = inflater;
		this.surveyList   = list;
		this.host     = host;
		updateMultiProfileFlag();

		defaultDueColor = host.getResources().getColor(R.color.inbox_title);
		overdueColor = host.getResources().getColor(R.color.color_accent);
	}


	/**
	 * Child views of one inflated row, found once and reused each time the row is recycled.
	 */
	static class SurveyViewHolder {
		TextView title;
		TextView location;
		TextView dueDate;
		TextView profile;
		TextView customProperties;
		ImageView attachmentsIcon;
		ImageView savedIcon;
		ImageView syncedIcon;
		ImageView unsyncedIcon;
		ImageView logo;
		Button submitButton;
		Button acceptButton;
		View submittingProgress;
		TextView returnedLabel;
		TextView certificationLabel;
		View actionsSeparator;
		TextView newSurveyLabel;

		View warningsIcon;
	}

	/**
	 * Returns Bitmap for survey logo. Bitmap must already exist in file system.
	 * @param strImageUrl
	 * @return null if no image file exists yet
	 */
	public static Bitmap loadLogoBitmap(Profile profile, String strImageUrl) {
		// relative logo URLs are resolved against the profile URL
		if (!strImageUrl.startsWith("http://") && !strImageUrl.startsWith("https://"))
			strImageUrl = profile.getUrl() + strImageUrl;
		// The file name is the MD5 hex of the full URL, so each distinct URL maps to one file name
		// made only of hex digits. A relative "img/a.png" has the profile URL prepended first, so
		// two profiles with the same relative path get different files.
		String safeUrl = StringUtils.md5Hex(strImageUrl);

		final String ipath = MobiAuditApplication.getAppDataPath() + "inboxLogos/";

		// Files sit in inboxLogos under the app data path on external storage; the full path also
		// serves as the cache key.
		final String fullImagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + ipath + safeUrl;

		// try load from cache
		Bitmap bitmapInCache = MobiAuditApplication.imageCache.getIfPresent(fullImagePath);
		if (bitmapInCache != null) return bitmapInCache;

		// try load from file. put into cache if success
		Bitmap bitmap = BitmapFactory.decodeFile(fullImagePath);
		// Only successful decodes are cached, so a file that is still missing is looked up again
		// on the next bind.
		if (bitmap != null) {
			MobiAuditApplication.imageCache.put(fullImagePath, bitmap);
		}
		return bitmap;
	}


	private String localize(String s) {
		return StringManager.getInstance().getString(s);
	}

	/**
	 * Has three outcomes. A blank or null URL shows the plain no-image placeholder, centered. A
	 * URL whose file is not on disk yet shows the placeholder with background. A decoded bitmap is
	 * shown on a transparent background.
	 */
	private void bindLogo(final ImageView view, final Profile profile, final String url) {
		if (url == null || url.trim().equals("")) {
			view.setBackgroundColor(MobiAuditApplication.getAppContext().getResources().getColor(R.color.noimage_bg_color));
			view.setImageDrawable(MobiAuditApplication.getAppContext().getResources().getDrawable(R.drawable.noimage_new));
			view.setScaleType(ScaleType.CENTER);
			return;
		}
		Bitmap bitmap = loadLogoBitmap(profile, url);
		if (bitmap != null) {
			view.setBackgroundColor(MobiAuditApplication.getAppContext().getResources().getColor(R.color.transparent_color));

			BitmapDrawable d = new BitmapDrawable(MobiAuditApplication.getAppContext().getResources(), bitmap);
			view.setImageDrawable(d);

			// The width-over-height ratio picks the scaling: strictly between 0.5 and 16/9 the
			// logo is cropped to fill, otherwise it is fitted whole. A 400x300 logo (1.33) is
			// cropped, while a 1920x1080 logo is exactly 16/9, fails the strict bound and is
			// fitted.
			double ratio = (double)d.getBitmap().getWidth() / (double)d.getBitmap().getHeight();

			if (ratio > 0.5 && ratio < (16.0/9.0)) {
				view.setScaleType(ScaleType.CENTER_CROP);
				Log.d("", "RATIO: CC " + ratio + " URL:" + url);
			}
			else {
				view.setScaleType(ScaleType.FIT_CENTER);
				Log.d("", "RATIO: FC " + ratio + " URL:" + url);
			}

		} else {
			view.setBackgroundColor(MobiAuditApplication.getAppContext().getResources().getColor(R.color.noimage_bg_color));

			view.setImageDrawable(MobiAuditApplication.getAppContext().getResources().getDrawable(R.drawable.noimage_with_bg));
			view.setScaleType(ScaleType.FIT_CENTER);
		}
	}

	/**
	 * Sets texts that never change from survey to survey. It is called only when a row is first
	 * inflated, and the texts persist across recycling. The surveySubmitting button is not in the
	 * holder, so it is looked up directly.
	 */
	private void bindLabels(SurveyViewHolder holder, View v) {
		holder.returnedLabel.setText(localize("R.string.message_returned_to_shopper"));
		holder.certificationLabel.setText(localize("R.string.inbox_certification_required"));
		holder.submitButton.setText(localize("R.string.button_submit"));
		holder.acceptButton.setText(localize("R.string.button_accept"));

		((Button)v.findViewById(R.id.surveySubmitting)).setText(localize("R.string.button_submit"));
		holder.newSurveyLabel.setText(localize("label_create_survey").toUpperCase());
	}


	/**
	 * Rebinds every per-survey view of a row. Because rows are recycled, each branch sets state
	 * both ways so nothing leaks from the previous survey; a null survey leaves the row as it was.
	 */
	@SuppressLint("NewApi")
	private void bindSurvey(View rowView, SurveyViewHolder holder, Survey s) {
		if (s != null) {
			holder.title.setText(Html.fromHtml(s.getEscapedName()));

			bindLogo(holder.logo, s.getProfile(), s.getLocationLogoUnescaped());

			// Becomes true when either the accept or the submit button is shown, and that in turn
			// shows the separator above the actions.
			boolean showButtons = false;

			if (s.isReturnedToShopper()) {
				holder.returnedLabel.setVisibility(View.VISIBLE);
			}
			else {
				holder.returnedLabel.setVisibility(View.GONE);
			}

			if (s.isCertificationRequired()) {
				holder.certificationLabel.setVisibility(View.VISIBLE);
				// %count% in the localized text is replaced with the number of certification ids,
				// so a survey with 3 ids shows 3 in its place.
				holder.certificationLabel.setText(
					localize("inbox_certification_required_start").replace("%count%", String.format("%d", s.getCertIDsCount()))
				);
			}
			else {
				holder.certificationLabel.setVisibility(View.GONE);
			}

			if (s.isAcceptanceRequired()) {
				showButtons = true;
				holder.acceptButton.setVisibility(View.VISIBLE);
				// The survey rides in the button's tag so the host's click handler knows which
				// survey to accept.
				holder.acceptButton.setOnClickListener(host);
				holder.acceptButton.setTag(s);
			} else {
				showButtons = false;
				holder.acceptButton.setVisibility(View.GONE);
			}

			if (showProfile && s.getProfile() != null) {
				holder.profile.setVisibility(View.VISIBLE);
				holder.profile.setText(s.getProfile().getProfileStringInbox());
			} else {
				holder.profile.setVisibility(View.GONE);
			}

			Integer warnings = s.getWarnings();
			// A null or zero warnings count hides the icon.
			if (warnings != null && warnings != 0) {
				holder.warningsIcon.setVisibility(View.VISIBLE);
			}
			else {
				holder.warningsIcon.setVisibility(View.GONE);
			}

			// a missing or unparsable due date shows none
			holder.dueDate.setText("");
			try {
				Date d = DateUtils.parseUtc(s.getDueUtc());
				holder.dueDate.setText(DateUtils.formatDate(d));
				// A past due date switches to the overdue color, and a future one resets to the
				// default; the reset matters for recycled rows.
				if (d.before(new Date()))
					holder.dueDate.setTextColor(overdueColor);
				else
					holder.dueDate.setTextColor(defaultDueColor);
			} catch (Exception e) {
			}

			if (s.isHasAttachments()) {
				holder.attachmentsIcon.setVisibility(View.VISIBLE);
			} else {
				holder.attachmentsIcon.setVisibility(View.GONE);
			}
			if (!s.getSaved()) {
				holder.savedIcon.setVisibility(View.GONE);
			} else {
				holder.savedIcon.setVisibility(View.VISIBLE);
			}
			if (!s.getSync()) {
				holder.syncedIcon.setVisibility(View.GONE);
			} else {
				holder.syncedIcon.setVisibility(View.VISIBLE);
			}

			if (!s.getGrayed()) {
				holder.unsyncedIcon.setVisibility(View.GONE);

				// clearAnimation undoes any dimming a recycled row carries from a grayed survey;
				// grayed rows are also disabled.
				rowView.clearAnimation();
				rowView.setEnabled(true);

			} else {
				holder.unsyncedIcon.setVisibility(View.VISIBLE);
				rowView.startAnimation(grayAnimation);
				rowView.setEnabled(false);
			}


			// Submit shows when the status is "complete", or when sending incomplete surveys is
			// allowed ("1") and the status is non-empty, and only while the survey is not already
			// submitting. Since && binds tighter than ||, status "started" with
			// allowSendIncomplete "1" shows the button, while an empty status never does.
			if (s.getStat() != null && (s.getStat().equals("complete") ||
					"1".equals(s.getAllowSendIncomplete()) && !"".equals(s.getStat())) && !s.submitting) {
				showButtons = true;

				holder.submitButton.setVisibility(View.VISIBLE);
				holder.submitButton.setOnClickListener(host);
				holder.submitButton.setTag(s);
			} else {
				holder.submitButton.setVisibility(View.GONE);
			}

			// While submitting, the progress view shows in place of the submit button, which the
			// condition above hides.
			if (s.submitting) {
				holder.submittingProgress.setVisibility(View.VISIBLE);
			}
			else {
				holder.submittingProgress.setVisibility(View.GONE);
			}

			if (showButtons) {
				holder.actionsSeparator.setVisibility(View.VISIBLE);
			}
			else {
				holder.actionsSeparator.setVisibility(View.GONE);
			}

			// Properties show only when the list is non-empty and its rendered string is non-null.
			List<CustomProperty> cprops = s.getCustomProperties();
			if (cprops != null && cprops.size() > 0) {
				String cpString = s.getCustomPropertiesString();
				if (cpString != null) {
					holder.customProperties.setVisibility(View.VISIBLE);
					holder.customProperties.setText(Html.fromHtml(cpString));
				}
				else {
					holder.customProperties.setVisibility(View.GONE);
				}
			}
			else {
				holder.customProperties.setVisibility(View.GONE);
			}

			if (s.isTemplate()) {
				holder.newSurveyLabel.setVisibility(View.VISIBLE);
			}
			else {
				holder.newSurveyLabel.setVisibility(View.GONE);
			}

			// Location is bound last through the overridable hook, so subclasses can show the city
			// or hide the field.
			bindLocation(rowView, holder, s);
		}
	}

	/**
	 * Listener callback. The multi-profile flag is recomputed before notifying, so the rebound
	 * rows use the current active-profile count. The host then shows its empty-state message when
	 * nothing is left.
	 */
	@Override
	public void onChanged() {
		updateMultiProfileFlag();
		super.notifyDataSetChanged();



		if (getCount() == 0) {
			host.refreshEmptyState();
		}
	}

	protected void bindLocation(View rowView, SurveyViewHolder holder, Survey s) {
		holder.location.setText(Html.fromHtml(s.getEscapedLocation()));
	}


	public void updateMultiProfileFlag() {
		showProfile = ProfileManager.getInstance().getActiveProfiles().size() > 1;
	}

	public int getCount() {
		return surveyList.getCount();
	}


	public Object getItem(int position) {
		return surveyList.getSurvey(position);
	}


	/**
	 * The position doubles as the id, so an id does not stay with its survey when the list
	 * changes.
	 */
	public long getItemId(int position) {
		return position;
	}


	public View getView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unnecessary calls
		// to findViewById() on each row.
		SurveyViewHolder holder;

		// When convertView is not null, we can reuse it directly, there is no need
		// to re-inflate it. We only inflate a new View when the convertView supplied
		// by ListView is null.
		if (convertView != null)
			holder = (SurveyViewHolder) convertView.getTag();
		else {
			convertView = inflater.inflate(R.layout.inbox_list_item, null);

			holder = new SurveyViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.surveyTitle);
			holder.location = (TextView) convertView.findViewById(R.id.surveyLocation);
			holder.dueDate = (TextView) convertView.findViewById(R.id.surveyDueDate);
			holder.profile = (TextView) convertView.findViewById(R.id.surveyProfile);
			holder.attachmentsIcon = (ImageView) convertView.findViewById(R.id.surveyHasAttachments);
			holder.savedIcon = (ImageView) convertView.findViewById(R.id.surveySaved);
			holder.syncedIcon = (ImageView) convertView.findViewById(R.id.surveySynced);
			holder.unsyncedIcon = (ImageView) convertView.findViewById(R.id.surveyUnsynced);
			holder.logo = (ImageView) convertView.findViewById(R.id.locationLogo);

			holder.warningsIcon = convertView.findViewById(R.id.surveyWarningsIcon);
			holder.submitButton = (Button) convertView.findViewById(R.id.surveySubmit);
			holder.acceptButton = (Button) convertView.findViewById(R.id.surveyAccept);
			holder.submittingProgress = convertView.findViewById(R.id.submittingProgress);
			holder.actionsSeparator = convertView.findViewById(R.id.actions_separator);

			holder.returnedLabel = (TextView)convertView.findViewById(R.id.surveyReturnedToShopper);
			holder.certificationLabel = (TextView)convertView.findViewById(R.id.surveyCertificationRequired);
			holder.customProperties = (TextView)convertView.findViewById(R.id.customProperties);
			holder.newSurveyLabel = (TextView)convertView.findViewById(R.id.newSurvey);

			// Fixed labels are set only here, once per inflated row.
			bindLabels(holder, convertView);

			convertView.setTag(holder);
		}

		Survey s = (Survey)getItem(position);
		bindSurvey(convertView, holder, s);

		return convertView;
	}
}
