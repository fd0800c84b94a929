/*
 * Lazily created singleton whose getInstance, startSync and onSyncComplete are synchronized, so
 * the syncing flag and the pending queue change under the instance lock. A run builds an
 * InboxSyncTask with its own error map. The task reports steps through onSyncProgress and its end
 * through onSyncComplete, which publishes that map as syncErrors, clears the syncing state and
 * starts any queued request. Progress and results show only after setActivity and setLockScreen
 * have been called; while no activity is set, conflict steps are answered automatically. The
 * survey keys are plain public fields that the screens read and write directly.
 */
package com.cylara.mobiaudit.sync;

import android.os.AsyncTask;
import android.util.Log;

import com.cylara.mobiaudit.LockScreen;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.surveys.InboxManager;
import com.cylara.mobiaudit.sync.dao.StartSurveyCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Runs the inbox sync (InboxSyncTask over the active profiles), one run at a time: a request
 * made while a run is going is queued and started when it ends. Keeps the errors of the last run
 * by profile, the last progress step, and the survey keys that the sync and the screens share.
 * Progress and the end of a run go to the activity (MobiAudit) on the UI thread, and the errors
 * to the lock screen when one is showing.
 */
public class SyncManager {
	private static final String TAG = SyncManager.class.getName();
	private static SyncManager instance;

	/** Key (profile id + survey id) of the survey open in SurveyActivity, or null. */
	public String activeSurveyKey;
	/** Key of the survey the sync is working on, or null. */
	public String syncingSurveyKey;
	/** True while a sync run is going. */
	public boolean syncing;
	/** Set when the user left a sync conflict unresolved during the last run. */
	public boolean conflictSkipped;
	/** Sync requests made while a run was going (true = manual), started one after another. */
	public final ArrayList<Boolean> pendingQueue = new ArrayList<Boolean>();

	/**
	 * May be null. Progress and completion are then not forwarded, and conflicts are answered
	 * without the user.
	 */
	private MobiAudit activity;
	private LockScreen lockScreen;
	private boolean debugEnabled;
	private boolean manualSync;
	private StartSurveyCommand startSurveyCommand;
	/**
	 * Replaced, not merged, when a run ends. A running sync writes into its own map, so this still
	 * holds the previous run's errors until then.
	 */
	private HashMap<String, ArrayList<SyncError>> syncErrors = new HashMap<String, ArrayList<SyncError>>();
	/**
	 * Last step that was not a conflict; reset to null when a run starts.
	 */
	private SyncProgress lastProgress;

	public static synchronized SyncManager getInstance() {
		if (instance == null)
			instance = new SyncManager();
		return instance;
	}

	public MobiAudit getActivity() {
		return activity;
	}

	public void setActivity(MobiAudit activity) {
		this.activity = activity;
	}

	public void setLockScreen(LockScreen lockScreen) {
		this.lockScreen = lockScreen;
	}

	public void setDebugEnabled(boolean debugEnabled) {
		this.debugEnabled = debugEnabled;
	}

	public String getOpenSurveyKey() {
		return activeSurveyKey;
	}

	public void setActiveSurvey(String surveyKey) {
		activeSurveyKey = surveyKey;
	}

	public void setSyncingSurveyKey(String surveyKey) {
		syncingSurveyKey = surveyKey;
	}

	public StartSurveyCommand getStartSurveyCommand() {
		return startSurveyCommand;
	}

	public void setStartSurveyCommand(StartSurveyCommand command) {
		startSurveyCommand = command;
	}

	/** Errors of the last finished run, by profile id. */
	public HashMap<String, ArrayList<SyncError>> getSyncErrors() {
		return syncErrors;
	}

	public SyncProgress getLastProgress() {
		return lastProgress;
	}

	/** True when the running (or last) run was asked for by the user. */
	public boolean isManualSync() {
		return manualSync;
	}

	/**
	 * Starts a sync of the active profiles, or queues the request when a run is going (a queued
	 * automatic request is taken over by a manual one).
	 */
	public synchronized void startSync(boolean manual) {
		// Example: while a run is going, an automatic request makes the queue [false], and a
		// manual one then turns it into [true]. Further requests leave it as it is, so the queue
		// never holds more than one entry.
		if (syncing) {
			if (pendingQueue.isEmpty())
				pendingQueue.add(manual);
			else if (manual)
				pendingQueue.set(0, true);
			return;
		}
		// These resets happen under the lock before the task starts, so the new run never inherits
		// the previous run's lastProgress or conflictSkipped.
		syncing = true;
		manualSync = manual;
		conflictSkipped = false;
		lastProgress = null;
		final HashMap<String, ArrayList<SyncError>> errors = new HashMap<String, ArrayList<SyncError>>();
		InboxSyncTask task = new InboxSyncTask(false, new HashSet<String>(), errors);
		task.setProgressListener(new SyncProgressListener() {
			@Override
			public void onProgress(SyncProgress progress) {
				onSyncProgress(progress);
			}
		});
		task.setCompletionListener(new SyncCompletionListener() {
			@Override
			public void onComplete() {
				onSyncComplete(errors);
			}
		});
		if (debugEnabled)
			Log.d(TAG, "sync started, manual: " + manual);
		// THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of waiting
		// behind them in the default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void onSyncProgress(final SyncProgress progress) {
		// A step with only a byte count keeps the title of the step before it.
		if (progress.getTitle() == null && progress.getHeader() == null && lastProgress != null)
			progress.setTitle(lastProgress.getTitle()).setMessage(lastProgress.getMessage());
		// Conflict steps are not remembered, so a later byte-count step takes the title of the
		// last ordinary step.
		if (!progress.isConflict())
			lastProgress = progress;
		if (debugEnabled)
			Log.d(TAG, "sync progress: " + progress.getTitle() + " " + progress.getMessage() + " " + progress.getProgress() + "/" + progress.getMax());
		// Copied to a local so that the runnable uses the activity seen here, even if setActivity
		// changes it before the runnable runs.
		final MobiAudit a = activity;
		if (a != null) {
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					a.onSyncProgress(progress);
				}
			});
		} else if (progress.isConflict()) {
			// Nobody can answer: the conflict is skipped and the local copy kept.
			Object lock = MobiAuditApplication.getAppContext();
			synchronized (lock) {
				// The answer is written and notifyAll is called while holding the application
				// context's monitor. This wakes code waiting on that same object for the
				// resolution.
				MobiAuditApplication.setConflictResolution(0);
				lock.notifyAll();
			}
		}
	}

	private synchronized void onSyncComplete(HashMap<String, ArrayList<SyncError>> errors) {
		// Reached through the completion listener. It is synchronized so that it cannot interleave
		// with startSync, and the nested startSync call re-enters the same lock.
		syncing = false;
		syncingSurveyKey = null;
		syncErrors = errors;
		if (debugEnabled)
			Log.d(TAG, "sync complete, errors: " + errors);
		// The lock screen only gets runs that had errors; the activity is told in every case.
		if (lockScreen != null && !errors.isEmpty())
			lockScreen.showSyncResults(errors);
		final MobiAudit a = activity;
		if (a != null) {
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					a.onSyncComplete();
				}
			});
		}
		// remove(0) empties the queue before the new run starts, so a request made during that run
		// is queued afresh.
		if (!pendingQueue.isEmpty())
			startSync(pendingQueue.remove(0));
	}

	/**
	 * Submits a completed survey without a server (simulated mode): it leaves the inbox and its
	 * files are deleted, as after a submit the server confirmed.
	 */
	public void submitSurveyLocally(Survey survey) {
		// The files are deleted first; then the survey is removed from the in-memory inbox and
		// that profile's inbox is saved.
		ArrayList<Survey> submitted = new ArrayList<Survey>();
		submitted.add(survey);
		survey.deleteSurveyFiles();
		InboxManager.getInstance().removeSurveys(submitted);
		InboxManager.getInstance().saveInbox(survey.getProfile().getId());
	}
}
