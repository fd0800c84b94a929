/*
 * Immutable request: all four values are fixed at construction and only read back. param is passed
 * along as given and is not interpreted here.
 */
package com.cylara.mobiaudit.sync.dao;

/**
 * A request to open a survey once the inbox is ready (for example a survey that another survey
 * asked to open). When runSync is set, a sync runs first and the survey opens after it.
 */
public class StartSurveyCommand {
	private final String surveyId;
	private final String profileId;
	private final String param;
	private final boolean runSync;

	public StartSurveyCommand(String surveyId, String profileId, String param, boolean runSync) {
		this.surveyId = surveyId;
		this.profileId = profileId;
		this.param = param;
		this.runSync = runSync;
	}

	public String getSurveyId() {
		return surveyId;
	}

	public String getProfileId() {
		return profileId;
	}

	public String getParam() {
		return param;
	}

	public boolean isRunSync() {
		return runSync;
	}
}
