/*
 * Lazily created singleton. currentSurveyKey is volatile, so a key written on one thread is seen
 * by the others. setCurrentSurveyKey overwrites it without looking at the current value.
 */
package com.cylara.mobiaudit.sync;

import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.surveys.InboxManager;

/**
 * App-wide lock of the single-survey sync and upload: the key (profile id + survey id) of the
 * survey being sent, or null when none is.
 */
public class SyncState {
	private static SyncState instance;

	public volatile String currentSurveyKey;

	public static synchronized SyncState getInstance() {
		if (instance == null)
			instance = new SyncState();
		return instance;
	}

	public void setCurrentSurveyKey(String key) {
		currentSurveyKey = key;
	}

	/** Marks the survey as synced without a server (simulated mode) and saves its inbox. */
	public void markSynced(Survey survey) {
		// Sets the flag in memory and then saves the whole inbox of the survey's profile.
		survey.setSync(true);
		InboxManager.getInstance().saveInbox(survey.getProfile().getId());
	}
}
