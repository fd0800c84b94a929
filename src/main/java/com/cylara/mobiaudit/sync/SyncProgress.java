/*
 * Mutable step object. title and message describe the current task, and progress and max give a
 * count toward a total, for example 3 of 10. SyncManager fills a step that has neither title nor
 * header from the step before it. It treats a step with both surveys set as a conflict that must
 * be answered before the run continues.
 */
package com.cylara.mobiaudit.sync;

import com.cylara.mobiaudit.dao.Survey;

/**
 * One step of a sync run as InboxSyncTask publishes it. The setters return this, so a step is
 * built in one expression. A step that carries both a local and a remote survey asks the user
 * to resolve a conflict between them.
 */
public class SyncProgress {
	private String header;
	private String title;
	private String message;
	private long progress;
	private long max;
	private Survey localSurvey;
	private Survey remoteSurvey;

	public SyncProgress() {
	}

	/** @param header HTML line naming the profile being synced */
	public SyncProgress(String header) {
		// Only this constructor sets the header; no setter changes it later.
		this.header = header;
	}

	public String getHeader() {
		return header;
	}

	public String getTitle() {
		return title;
	}

	public SyncProgress setTitle(String title) {
		this.title = title;
		return this;
	}

	public String getMessage() {
		return message;
	}

	public SyncProgress setMessage(String message) {
		this.message = message;
		return this;
	}

	public long getProgress() {
		return progress;
	}

	public SyncProgress setProgress(long progress) {
		this.progress = progress;
		return this;
	}

	public long getMax() {
		return max;
	}

	public SyncProgress setMax(long max) {
		this.max = max;
		return this;
	}

	public Survey getLocalSurvey() {
		return localSurvey;
	}

	public SyncProgress setLocalSurvey(Survey localSurvey) {
		this.localSurvey = localSurvey;
		return this;
	}

	public Survey getRemoteSurvey() {
		return remoteSurvey;
	}

	public SyncProgress setRemoteSurvey(Survey remoteSurvey) {
		this.remoteSurvey = remoteSurvey;
		return this;
	}

	/** True when the user has to choose between the local and the server copy of a survey. */
	public boolean isConflict() {
		// A step with only one of the two surveys set is not a conflict.
		return localSurvey != null && remoteSurvey != null;
	}
}
