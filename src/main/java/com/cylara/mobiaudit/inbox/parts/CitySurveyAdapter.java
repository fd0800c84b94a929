/*
 * Survey list adapter whose rows put the survey's unescaped city, rendered as HTML, in the
 * location field instead of the default escaped location.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;

import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.inbox.InboxSurveysFragment;
import com.cylara.mobiaudit.surveys.SurveyList;

public class CitySurveyAdapter extends SurveyListAdapter {
	public CitySurveyAdapter(LayoutInflater inflater, SurveyList list, InboxSurveysFragment host) {
		super(inflater, list, host);
	}

	@Override
	protected void bindLocation(View rowView, SurveyViewHolder holder, Survey s) {
		holder.location.setText(Html.fromHtml(s.getUnescapedCity()));
	}
}
