/*
 * Lists the whole inbox flat: each view creation clears the project, sample point and script
 * selections in the SurveyListManager singleton, builds a SurveyListAdapter over it and registers
 * that adapter as the manager's listener. A tap opens the survey at that row.
 */
package com.cylara.mobiaudit.inbox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.inbox.parts.BaseInboxFragment;
import com.cylara.mobiaudit.inbox.parts.SurveyListAdapter;
import com.cylara.mobiaudit.surveys.SurveyListManager;

/**
 * The inbox screen (AppSettings.inboxActivities): the visible surveys of SurveyListManager with
 * the banners, breadcrumbs and empty state of BaseInboxFragment. A row tap opens the survey.
 */
public class InboxSurveysFragment extends BaseInboxFragment {
	/**
	 * Kept so taps read rows from the same adapter the manager notifies.
	 */
	private SurveyListAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.inbox_surveys, container, false);
		setEmptyStateTexts(root);

		SurveyListManager manager = SurveyListManager.getInstance();
		// the whole inbox: no client, sample point or script is selected
		manager.setProject(null);
		// All three selections are cleared on every view creation, so returning here from the
		// drill-down shows the full list again.
		manager.setSamplePoint(null);
		manager.setScript(null);
		adapter = new SurveyListAdapter(inflater, manager, this);
		// The adapter redraws and refreshes the empty state whenever the survey list changes.
		manager.setListener(adapter);
		setListAdapter(adapter);
		return root;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		setSelectedPosition(position);
		// The cast relies on every row of this adapter being a Survey.
		openSurvey((Survey) adapter.getItem(position));
	}
}
