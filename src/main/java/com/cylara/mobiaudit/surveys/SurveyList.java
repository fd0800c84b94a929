/*
 * Wraps a mutable list of surveys; getSurvey and getCount both read through getSurveys, which
 * returns the live list rather than a copy.
 */
package com.cylara.mobiaudit.surveys;

import com.cylara.mobiaudit.dao.Survey;

import java.util.ArrayList;

public class SurveyList {

	private ArrayList<Survey> surveys = new ArrayList<Survey>();
	
	public Survey getSurvey(int index) {
		return getSurveys().get(index);
	}

	public int getCount() {
		return getSurveys().size();
	}

	public ArrayList<Survey> getSurveys() {
		return surveys;
	}

}
