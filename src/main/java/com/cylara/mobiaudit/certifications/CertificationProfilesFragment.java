/*
 * Lists the active profiles from ProfileManager and, on a tap, opens either the pay page or the
 * certifications screen for that profile. onCreateView registers the fragment as the manager's
 * listener and fills the profiles field, which the anonymous adapter reads. onProfilesChanged
 * later swaps that field and tells the adapter to redraw. The NAV_ITEM_PARAM argument picks the
 * mode: 9 selects pay and its absence selects certifications, and the same test drives the click
 * action, the title and the navigation id.
 */
package com.cylara.mobiaudit.certifications;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.common.MailboxListener;
import com.cylara.mobiaudit.common.Titled;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.surveys.ProfileManager;
import com.cylara.mobiaudit.localization.StringManager;

import java.util.ArrayList;

public class CertificationProfilesFragment extends ListFragment implements ProfileManager.ProfileChangeListener, Titled, MailboxListener {
	private final static String TAG = CertificationProfilesFragment.class.toString();
	/**
	 * Cached list behind the adapter's count and rows; set in onCreateView and replaced only in
	 * onProfilesChanged.
	 */
	private ArrayList<Profile> profiles;

	private String getLocalizedString(String stringName) {
		return StringManager.getInstance().getString(stringName);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		MobiAudit mainActivity = (MobiAudit) getActivity();
		// The position indexes straight into profiles, so this list must match what the adapter
		// last showed.
		Profile profile = profiles.get(position);
		Bundle args = getArguments();
		// Three outcomes: argument 9 opens pay, no argument opens certifications, and an argument
		// with any other value opens nothing; for example NAV_ITEM_PARAM 30 passes neither branch.
		if (args != null && args.containsKey("NAV_ITEM_PARAM")) {
			// 9 is the pay navigation item
			if (9 == args.getInt("NAV_ITEM_PARAM")) {
				mainActivity.openPayPageFor(profile);
			}
		} else {
			mainActivity.openCertifications(profile);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public String getTitle() {
		Bundle args = getArguments();
		// Mirrors the click test, so the title always matches the action a tap takes.
		if (args != null && args.containsKey("NAV_ITEM_PARAM") && 9 == args.getInt("NAV_ITEM_PARAM")) {
			return getLocalizedString("title_my_pay");
		}
		return getLocalizedString("title_certifications");
	}

	/*
	 * ProfileChangeListener interfaces
	 */
	@Override
	public void onProfilesChanged() {
		// Null once the fragment is detached, and the update is then dropped because there is no
		// activity to post to.
		FragmentActivity activity = getActivity();
		if (activity != null) {
			// Both the field swap and notifyDataSetChanged run on the UI thread, whichever thread
			// calls this method.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ProfileManager profileManager = ProfileManager.getInstance();
					profiles = profileManager.getActiveProfiles();
					((BaseAdapter) getListAdapter()).notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MobiAuditApplication.clearPauseTime();
		setHasOptionsMenu(true);
		final View rootView = LayoutInflater.from(this.getActivity()).inflate(R.layout.certifications_profiles_list, null);

		final ProfileManager profileManager = ProfileManager.getInstance();
		// Registered before the first read, so changes from this point on reach onProfilesChanged.
		profileManager.setListener(this);

		profiles = profileManager.getActiveProfiles();

		// Adapter over the active profiles (to be used by this fragment)
		BaseAdapter adapter = new BaseAdapter() {

			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			@Override
			public int getCount() {
				// Follows the cached field, so the count only changes after onProfilesChanged.
				return profiles.size();
			}

			@Override
			public Object getItem(int position) {
				// Reads a fresh list from the manager rather than the cached field.
				return profileManager.getActiveProfiles().get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Inflates a new row on each call instead of reusing convertView.
				View row = inflater.inflate(R.layout.certifications_profiles_list_row, null);
				Profile profile = profiles.get(position);
				// The url with its http or https prefix stripped; empty for profiles flagged
				// isMAJ.
				String urlShort = profile.getUrlShort();

				TextView title = (TextView) row.findViewById(R.id.profileListTitle);
				title.setText(profile.getUsername());

				TextView subTitle = (TextView) row.findViewById(R.id.profileListSubTitle);
				subTitle.setText(urlShort);
				return row;
			}
		};
		setListAdapter(adapter);
		return rootView;
	}

	@Override
	public int getNavItemId() {
		// 9 for "My pay", 30 for the certifications
		Bundle args = getArguments();
		// Falls back to 30 when the arguments or the key are missing.
		return args != null && args.containsKey("NAV_ITEM_PARAM") ? args.getInt("NAV_ITEM_PARAM") : 30;
	}

}
