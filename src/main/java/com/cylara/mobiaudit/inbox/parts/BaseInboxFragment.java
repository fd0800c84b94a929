/*
 * Provides the shared behavior of inbox list screens, which must be hosted by the MobiAudit
 * activity because its methods are reached through casts of getActivity(). onViewCreated builds
 * breadcrumbs from SurveyListManager's current project, sample point and script. It then registers
 * the fragment and its refresh and banner views with the activity, and calls refreshEmptyState to
 * pick the empty-inbox message from ProfileManager and SyncManager state. openSurvey checks the
 * survey against SyncManager and its profile's inbox and shows warnings before the start dialog,
 * while launching goes through dispatchSurvey to the activity's startSurvey. onClick routes row
 * buttons tagged with a Survey to submit or accept, and the options menu wires sync, filters and
 * the clients view.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.common.MessageDialog;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.inbox.InboxProjectsFragment;
import com.cylara.mobiaudit.surveys.InboxManager;
import com.cylara.mobiaudit.surveys.ProfileManager;
import com.cylara.mobiaudit.surveys.SurveyListManager;
import com.cylara.mobiaudit.localization.StringManager;
import com.cylara.mobiaudit.sync.SyncManager;

public abstract class BaseInboxFragment extends ListFragment implements View.OnClickListener {
	private final static String logTag = BaseInboxFragment.class.getName();

	/**
	 * List position kept for callers through the getter and setter; it starts at 0 and is not
	 * bounds-checked here.
	 */
	private int selectedPosition = 0;


	/**
	 * Looks up a display string by key in the shared StringManager; the key is passed exactly as
	 * written, including any "R.string." prefix.
	 */
	private String localize(String str) {
		return StringManager.getInstance().getString(str);
	}

	private void setupMenuTitles(final Menu menu) {
		menu.findItem(R.id.menu_sync).setTitle(localize("R.string.title_sync"));
		menu.findItem(R.id.menu_filters).setTitle(localize("R.string.title_filtes"));
	}

	/**
	 * Shows the start dialog with this fragment as its callback; the tag lets the fragment manager
	 * find the dialog again.
	 */
	private void startSurvey(Survey t) {
		StartSurveyDialog dlg = new StartSurveyDialog();
		dlg.setSurvey(t);
		dlg.setCallback(this);
		dlg.show(getActivity().getSupportFragmentManager(), "START_SURVEY_DIALOG");
	}

	public void setSelectedPosition(int position) {
		this.selectedPosition = position;
	}


	/**
	 * Fills localized labels into the empty-state and banner views under root; root must contain
	 * every one of these ids, since each lookup is cast and used directly.
	 */
	protected void setEmptyStateTexts(View root) {
		((TextView)root.findViewById(R.id.inbox_empty_message)).setText(localize("message_inbox_empty"));
		((Button)root.findViewById(R.id.button_add_profile)).setText(localize("title_add_profile"));
		((Button)root.findViewById(R.id.button_edit_profiles)).setText(localize("title_edit_profiles"));
		((Button)root.findViewById(R.id.button_demo_tour)).setText(localize("title_take_a_tour"));

		((TextView)root.findViewById(R.id.messageVersionConflictText)).setText(localize("title_version_conflict"));
		((TextView)root.findViewById(R.id.messageSyncErrorsText)).setText(localize("message_sync_error"));
		((Button)root.findViewById(R.id.messageVersionConflictButton)).setText(localize("button_resolve"));
		((Button)root.findViewById(R.id.messageSyncErrorsButton)).setText(localize("button_show"));
		((Button)root.findViewById(R.id.messageSubmitAllButtonHide)).setText(localize("button_hide"));
		((Button)root.findViewById(R.id.messageSubmitAllButton)).setText(localize("button_show"));
	}


	/**
	 * Opens a survey only after several guards: nothing happens when its key matches SyncManager's
	 * activeSurveyKey, when its profile has no inbox, or when that inbox holds no survey with its
	 * id. A survey that needs certification or acceptance gets a warning dialog instead of being
	 * started, and one that needs both shows both dialogs.
	 */
	public void openSurvey(final Survey t) {
		if (t.getKey().equals(SyncManager.getInstance().activeSurveyKey)) {
			return;
		}
		Inbox in = InboxManager.getInstance().getInbox(t.getProfile().getId());

		if (in == null) {
			return;
		}

		Survey s0 = in.getSurveyById(t.getId());
		if (s0 == null) return;

		if (t.isCertificationRequired()) {
			MessageDialog md = MessageDialog.newInstance();
			md.setTitle(localize("R.string.title_warning"));
			md.setMessage(localize("R.string.message_certification_required"));
			md.setButtonText(localize("R.string.button_ok"));
			md.show(getActivity().getSupportFragmentManager(), "SURVEY_CERTIFICATION_WARNING");
		}
		if (t.isAcceptanceRequired()) {
			MessageDialog md = MessageDialog.newInstance();
			md.setTitle(localize("R.string.title_warning"));
			md.setMessage(localize("R.string.message_accept_required"));
			md.setButtonText(localize("R.string.button_ok"));
			md.show(getActivity().getSupportFragmentManager(), "SURVEY_ACCEPT_WARNING");
		}

		// Only a survey with neither requirement reaches the start dialog.
		if (!t.isCertificationRequired() && !t.isAcceptanceRequired()) {
			startSurvey(t);
		}
	}

	/**
	 * Starts the survey with no explicit language; a null lang is passed on to the activity's
	 * startSurvey unchanged.
	 */
	public void openSurveyWithFlag(Survey t, boolean practice) {
		dispatchSurvey(t, practice, null);
	}

	public void dispatchSurvey(Survey t, boolean practice, String lang) {
		((MobiAudit)getActivity()).startSurvey(t, practice, lang);
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	/**
	 * Chooses the empty-inbox message and which helper buttons to show, in priority order: no
	 * profiles at all, then no active profiles, then a sync in progress, then a plain empty inbox.
	 * Returns early when the fragment is detached, since getActivity() is then null.
	 */
	public void refreshEmptyState() {
		final ProfileManager pm = ProfileManager.getInstance();
		final MobiAudit mobiAudit = (MobiAudit) getActivity();

		if (mobiAudit == null) {
			return;
		}

		// Views are looked up in the activity, not in this fragment's root, so they must be
		// present in the activity's current layout.
		final TextView tv = (TextView) mobiAudit.findViewById(R.id.inbox_empty_message);

		final Button profileSettingsBtn = (Button) mobiAudit.findViewById(R.id.button_edit_profiles);
		final Button createProfileBtn = (Button) mobiAudit.findViewById(R.id.button_add_profile);
		final Button demoBtn = (Button)mobiAudit.findViewById(R.id.button_demo_tour);

		// The presence of the settings button gates the whole block; the other two buttons are
		// then used as if present.
		if (profileSettingsBtn != null) {
			profileSettingsBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mobiAudit.openProfileSettings();
				}
			});
			createProfileBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mobiAudit.openProfileCreation();
				}
			});
			demoBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mobiAudit.startTour();
				}
			});
			// The tour button starts hidden, and none of the branches below shows it.
			demoBtn.setVisibility(View.GONE);

			if (pm.getProfileCount() == 0) {
				tv.setText(localize("R.string.message_inbox_no_profile"));

				createProfileBtn.setVisibility(View.VISIBLE);
				profileSettingsBtn.setVisibility(View.GONE);
			} else if (pm.getActiveProfiles().size() == 0) {
				tv.setText(localize("R.string.message_active_profile"));

				createProfileBtn.setVisibility(View.GONE);
				profileSettingsBtn.setVisibility(View.VISIBLE);
			} else if (SyncManager.getInstance().syncing) {
				tv.setText(localize("R.string.message_syncronizing"));

				createProfileBtn.setVisibility(View.GONE);
				profileSettingsBtn.setVisibility(View.GONE);
				demoBtn.setVisibility(View.GONE);

			} else {
				// Runs of spaces in the localized text are collapsed and the ends trimmed, so
				// "Inbox  is   empty " becomes "Inbox is empty".
				tv.setText(localize("R.string.message_inbox_empty_no_tour_mode")
						.replaceAll(" +", " ").trim());

				createProfileBtn.setVisibility(View.GONE);
				profileSettingsBtn.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * View.OnClickListener implementation
	 */
	@Override
	public void onClick(View view) {
		// Handles submit and accept buttons whose tag is the Survey they act on; other views,
		// untagged buttons and surveys without a profile are ignored.
		if (view instanceof Button) {
			Button b = (Button) view;
			if (b.getTag() instanceof Survey) {
				Survey t = (Survey) b.getTag();
				if (t.getProfile() != null) {
					if (b.getId() == R.id.surveySubmit) {
						((MobiAudit) (getActivity())).submitSurvey(t);
					} else if (b.getId() == R.id.surveyAccept) {
						((MobiAudit) (getActivity())).acceptSurvey(t);
					}
				}
			}
		}
	}

	/**
	 * Inflates the inbox menu, applies localized titles and wires the filters action view. Its
	 * button forwards clicks to the activity, and its badge text view is handed to the activity
	 * before the current filter count is set and the inbox badge is refreshed.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		Log.d(logTag, "KO: onCreateOptionsMenu");

		inflater.inflate(R.menu.inbox_fragment, menu);
		setupMenuTitles(menu);

		MenuItem miSync = menu.findItem(R.id.menu_sync);

		MenuItem miFilters = menu.findItem(R.id.menu_filters);
		// The filters item uses a custom action view, whose layout must contain buttonFilters and
		// filtersBadge.
		View filtersLayout = MenuItemCompat.getActionView(miFilters);

		final MobiAudit mobiAudit = (MobiAudit)getActivity();

		ImageButton filtersButton = (ImageButton)filtersLayout.findViewById(R.id.buttonFilters);
		filtersButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((MobiAudit)(getActivity())).buttonClickFilters(v);
			}
		});
		mobiAudit.badgeCountView = (TextView)filtersLayout.findViewById(R.id.filtersBadge);
		mobiAudit.setBadgeCount(SurveyListManager.getInstance().getFilterCount());

		mobiAudit.refreshInboxBadge();

	}

	/** The toolbar's Sync starts a sync; Clients shows the inbox by clients (InboxProjectsFragment). */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_sync) {
			((MobiAudit) getActivity()).startManualSync();
			return true;
		} else if (item.getItemId() == R.id.menu_projects) {
			InboxProjectsFragment.show(getFragmentManager(), 0);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		// Refreshes the rows on resume so that changes made while the fragment was away show up.
		// The adapter is null until one is set, and it is assumed to be a BaseAdapter.
		BaseAdapter adapter = (BaseAdapter)getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		super.onResume();
	}

	/**
	 * Sets up everything that depends on the inflated view: the breadcrumbs, the activity's
	 * references to this fragment and its views, pull-to-refresh and the banner buttons; super is
	 * called last.
	 */
	@Override
	public void onViewCreated(View root, Bundle bundle) {
		setHasOptionsMenu(true);

		MobiAuditApplication app = MobiAuditApplication.getInstance();
		MobiAuditApplication.clearPauseTime();

		// Each breadcrumb appears only when SurveyListManager has the matching project, sample
		// point or script, and crumb_num counts the ones shown.
		SurveyListManager manager = SurveyListManager.getInstance();
		TextView crumb1 = (TextView)root.findViewById(R.id.breadcrumbs_text1);
		int crumb_num = 0;
		if (manager.getProject() != null) {
			crumb1.setText(Html.fromHtml("<b>"+manager.getProject().getNameUnescaped()+"</b>"));
			crumb1.setVisibility(View.VISIBLE);
			crumb_num++;
		}
		else {
			crumb1.setVisibility(View.GONE);
		}
		TextView crumb2 = (TextView)root.findViewById(R.id.breadcrumbs_text2);
		if (manager.getSamplePoint() != null) {
			crumb2.setText(Html.fromHtml("<b>"+manager.getSamplePoint().getLocID()+"</b> - "+manager.getSamplePoint().getLocationUnescaped()));
			crumb2.setVisibility(View.VISIBLE);
			crumb_num++;
		}
		else {
			crumb2.setVisibility(View.GONE);
		}

		TextView crumb3 = (TextView)root.findViewById(R.id.breadcrumbs_text3);
		if (manager.getScript() != null) {
			// The script name is HTML-encoded before it is bolded, so any markup in it shows as
			// text instead of being interpreted.
			crumb3.setText(Html.fromHtml("<b>"+TextUtils.htmlEncode(manager.getScript().getNameUnescaped())+"</b>"));
			crumb3.setVisibility(View.VISIBLE);
			crumb_num++;
		}
		else {
			crumb3.setVisibility(View.GONE);
		}
		if (crumb_num == 0) {
			root.findViewById(R.id.breadcrumbs_area).setVisibility(View.GONE);
		}
		else {
			root.findViewById(R.id.breadcrumbs_area).setVisibility(View.VISIBLE);
		}

		// Separators depend only on the count, not on which crumbs are shown. With a project and a
		// script but no sample point, crumb_num is 2, so sep1 shows and sep2 stays hidden.
		if (crumb_num > 1) {
			root.findViewById(R.id.breadcrumbs_sep1).setVisibility(View.VISIBLE);
		}
		else {
			root.findViewById(R.id.breadcrumbs_sep1).setVisibility(View.GONE);
		}
		if (crumb_num > 2) {
			root.findViewById(R.id.breadcrumbs_sep2).setVisibility(View.VISIBLE);
		}
		else {
			root.findViewById(R.id.breadcrumbs_sep2).setVisibility(View.GONE);
		}

		final MobiAudit mobiAudit = (MobiAudit)getActivity();

		// The fragment registers itself with the activity before refreshEmptyState, which reads
		// its views through the activity.
		mobiAudit.currentInboxPart = this;
		refreshEmptyState();


		SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout)root.findViewById(R.id.swipe_refresh);
		swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.color_accent),
				getResources().getColor(R.color.color_primary));
		// Pulling down starts the same manual sync as the toolbar's Sync item.
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				((MobiAudit)getActivity()).startManualSync();
			}
		});

		// The activity keeps references to this fragment's refresh layout and banner views; they
		// are all assigned before updateSyncNavStatus is called.
		mobiAudit.refreshLayout = swipeRefresh;

		mobiAudit.syncErrorsView = root.findViewById(R.id.messageSyncErrors);
		mobiAudit.versionConflictView   = root.findViewById(R.id.messageVersionConflict);
		mobiAudit.submitAllView = root.findViewById(R.id.messageSubmitAll);

		mobiAudit.updateSyncNavStatus();

		((Button)root.findViewById(R.id.messageSyncErrorsButton)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((MobiAudit)getActivity()).showSyncErrors();
			}
		});

		((Button)root.findViewById(R.id.messageSubmitAllButton)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((MobiAudit)getActivity()).showSubmitAllDialog();
			}
		});

		((Button)root.findViewById(R.id.messageSubmitAllButtonHide)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((MobiAudit)getActivity()).hideSubmitAll();
			}
		});

		((Button)root.findViewById(R.id.messageVersionConflictButton)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((MobiAudit)getActivity()).resolveVersionConflict();
			}
		});

		super.onViewCreated(root, bundle);
	}
}
