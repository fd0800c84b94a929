/*
 * Each instance shows one fixed level, read from its arguments: onCreateView picks the adapter for
 * it, and a tap stores the chosen row in the SurveyListManager singleton before pushing the next
 * level, whose adapter reads that selection. Surveys, and scripts standing for a single
 * non-template survey, go to openSurvey instead, ending the drill-down.
 */
package com.cylara.mobiaudit.inbox;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Project;
import com.cylara.mobiaudit.dao.SamplePoint;
import com.cylara.mobiaudit.dao.Script;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.inbox.parts.BaseInboxFragment;
import com.cylara.mobiaudit.inbox.parts.ProjectAdapter;
import com.cylara.mobiaudit.inbox.parts.SamplePointAdapter;
import com.cylara.mobiaudit.inbox.parts.ScriptAdapter;
import com.cylara.mobiaudit.inbox.parts.SurveyAdapter;
import com.cylara.mobiaudit.surveys.SurveyListManager;

/**
 * The inbox by levels: clients, their sample points, the scripts there and the script's surveys.
 * A tap selects the row in SurveyListManager and shows the next level over this one, so back goes
 * up a level; each level's adapter clears the deeper selections, and the breadcrumbs show the rest.
 */
public class InboxProjectsFragment extends BaseInboxFragment {
	private static final String ARG_LEVEL = "level";

	/** Shows the given level (0 clients … 3 surveys) over the screen shown. */
	public static void show(FragmentManager fm, int level) {
		InboxProjectsFragment f = new InboxProjectsFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_LEVEL, level);
		f.setArguments(args);
		// Every push adds a back-stack entry, so back pops exactly one level;
		// commitAllowingStateLoss lets the push go through even after state was saved.
		fm.beginTransaction().replace(R.id.content_frame, f).addToBackStack(null).commitAllowingStateLoss();
	}

	private int level() {
		// Needs the arguments bundle that show sets; a bundle without the key gives 0, the clients
		// level.
		return getArguments().getInt(ARG_LEVEL);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.inbox_surveys, container, false);
		setEmptyStateTexts(root);
		// Any level other than 0, 1 or 2, for example 3 or a negative value, gets the survey
		// adapter.
		switch (level()) {
			case 0:
				setListAdapter(new ProjectAdapter(this));
				break;
			case 1:
				setListAdapter(new SamplePointAdapter(this));
				break;
			case 2:
				setListAdapter(new ScriptAdapter(this));
				break;
			default:
				setListAdapter(new SurveyAdapter(this));
		}
		return root;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// the drawer's inbox entry counts this level's rows
		((MobiAudit) getActivity()).setInboxBadge(getListAdapter().getCount());
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Marked before the item is resolved, so the row stays selected even when the tap opens a
		// survey.
		setSelectedPosition(position);
		Object item = getListAdapter().getItem(position);
		SurveyListManager manager = SurveyListManager.getInstance();
		if (item instanceof Project) {
			manager.setProject((Project) item);
		} else if (item instanceof SamplePoint) {
			manager.setSamplePoint((SamplePoint) item);
		} else if (item instanceof Script && !((Script) item).isWithOneInstanceThatIsNotTemplate()) {
			// Only scripts not shown as their only survey get here, so level 3 lists their
			// instances.
			manager.setScript((Script) item);
		} else {
			// a survey, or a script shown as its only survey
			openSurvey(item instanceof Script ? ((Script) item).getFirstInstance() : (Survey) item);
			// Returning keeps a survey tap from pushing a fourth level.
			return;
		}
		// Example: a tap at level 1 on a sample point selects it and pushes level 2, the scripts
		// there.
		show(getFragmentManager(), level() + 1);
	}
}
