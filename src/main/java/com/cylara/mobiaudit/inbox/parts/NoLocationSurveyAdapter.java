/*
 * Survey list adapter that hides the location field on every row and leaves the rest of
 * SurveyListAdapter's binding unchanged.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.view.LayoutInflater;
import android.view.View;

import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.inbox.InboxSurveysFragment;
import com.cylara.mobiaudit.surveys.SurveyList;

public class NoLocationSurveyAdapter extends SurveyListAdapter {
	public NoLocationSurveyAdapter(LayoutInflater inflater, SurveyList list, InboxSurveysFragment host) {
		super(inflater, list, host);
	}

	@Override
	protected void bindLocation(View rowView, SurveyViewHolder holder, Survey s) {
		holder.location.setVisibility(View.GONE);
	}
}
