/*
 * Submits a batch of completed surveys on a background thread and reports which ones went through
 * and which are still pending. start stores the list and callback, then runs one SyncTask. The
 * task skips the survey that SyncManager marks as active and marks each other survey as the one
 * now syncing. It then either submits the survey locally in simulated mode or calls
 * ServerApi.sendCompletedSurvey. Back on the main thread, the syncing key is cleared and the
 * callback receives both lists.
 */
package com.cylara.mobiaudit.sync;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Survey;

import java.util.ArrayList;

public class SurveySyncer {
    private SyncCallback listener;
	private ArrayList<Survey> surveys;

	public interface SyncCallback {
		public void onSyncComplete(ArrayList<Survey> syncedSurveys, ArrayList<Survey> pendingSurveys);
	}

    private class SyncTask extends AsyncTask<Void, Void, Boolean> {
		ArrayList<Survey> syncedSurveys = new ArrayList<Survey>();
		ArrayList<Survey> pendingSurveys = new ArrayList<Survey>();
	    
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean syncLocally = MobiAuditApplication.isSimulated();
			
			for (Survey survey : surveys) {
				// The survey whose key matches SyncManager's active key is never sent and goes
				// straight to pending.
				boolean isPending = survey.getKey().equals(SyncManager.getInstance().activeSurveyKey);
				if (isPending) {
					pendingSurveys.add(survey);
					continue;
				}
				
				SyncManager.getInstance().setSyncingSurveyKey(survey.getKey());
				
				if (syncLocally) {
					try {
						// Hack to replicate sync time.
						Thread.sleep(300);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
					SyncManager.getInstance().submitSurveyLocally(survey);
					syncedSurveys.add(survey);
				} else {
					boolean isOk = ServerApi.sendCompletedSurvey(survey);
					if (isOk) {
						syncedSurveys.add(survey);
						// Local files are deleted only after the server confirms the submission.
						survey.deleteSurveyFiles();
					} else {
						pendingSurveys.add(survey);
					}
				}
			}
		    return true;
		}

		protected void finishSync(Boolean result) {
			// The syncing key is cleared before the callback runs, so the listener sees no survey
			// still marked as syncing.
			SyncManager.getInstance().setSyncingSurveyKey(null);
	        listener.onSyncComplete(syncedSurveys, pendingSurveys);
			super.onPostExecute(result);
	    }
		
        @Override
		protected void onPostExecute(Boolean result) {
        	finishSync(result);
		}
    };
    
    @SuppressLint("NewApi")
	public void start(ArrayList<Survey> surveys, SyncCallback listener) {
	    this.surveys = surveys;
	    this.listener = listener;
		SyncTask task = new SyncTask();
		// From Honeycomb on, execute() runs tasks one after another. The thread pool executor lets
		// this sync run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}
}
