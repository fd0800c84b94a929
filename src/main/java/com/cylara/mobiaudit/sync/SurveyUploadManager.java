package com.cylara.mobiaudit.sync;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Survey;

/**
 * Uploads a single survey on a background task.
 * Use the start method to upload a survey; the listener is told the result
 * through the UploadCallback interface.
 */
public class SurveyUploadManager {
    /**
     * Results arrive on the main thread. onSyncFailed also covers a null survey and a duplicate of
     * the survey already in progress.
     */
    public interface UploadCallback {
        // Called when the upload succeeded.
        void onSyncSucceeded(Survey survey);
        // Called when the upload failed or was skipped.
        void onSyncFailed();
    }

    /**
     * Each start call overwrites these fields, which the running task reads, so use one manager
     * per survey.
     */
    private Survey survey;
    private UploadCallback listener;

    public SurveyUploadManager() {
    }

    @SuppressLint("NewApi")
    public void start(Survey completedSurvey, UploadCallback uploadListener) {
        survey = completedSurvey;
        listener = uploadListener;

        UploadTask task = new UploadTask();
        // From Honeycomb on, execute() runs tasks one at a time, so naming the pool lets uploads
        // run alongside other tasks.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{
            task.execute();
        }
    }

    private class UploadTask extends AsyncTask<Void, Void, Boolean> {
        // Set once this task took the survey's key, which it alone then clears.
        private boolean holdsKey;

        @Override
        protected Boolean doInBackground(Void... params) {
            return uploadSurvey(params);
        }

        protected Boolean uploadSurvey(Void... params) {

            boolean success = true;

            // sanity checks
            if(survey == null) {
                return false;
            }

            // Use an app-wide shared object as a lock so that only one
            // survey is processed at a time. If this survey is already
            // being uploaded, do not start another upload for it.
            SyncState sharedInstance = SyncState.getInstance();
            synchronized (sharedInstance) {
                // getKey() must not return null here, or equals throws. Uploads and syncs share this
                // same key slot.
                if(survey.getKey().equals(sharedInstance.currentSurveyKey)) {
                    // Uploading the same survey. Bail out and let previous sync work continue.
                    return false;
                }
                else {
                    // Set the key for the currently uploading survey on app-wide shared instance.
                    sharedInstance.setCurrentSurveyKey(survey.getKey());
                    holdsKey = true;
                }
            }

            // We're done sanity checking. Try to upload the current survey.
            if(!MobiAuditApplication.isSimulated()){
                success = SurveySender.upload(survey);
            }

            else {
                // Offline, success stays true and the survey is marked synced without calling
                // SurveySender. An interrupt is only logged.
                try { // in offline mode, simulate a short delay
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Mark the survey as synced on the app-wide shared instance.
                SyncState.getInstance().markSynced(survey);
            }
            return success;
        }

        /**
         * Runs on the main thread. The key this task set is cleared before the listener runs, so the
         * listener can start another upload.
         */
        protected void handleResult(Boolean success) {
            // First, unset the sync lock (used to only allow one survey to be uploaded at a time),
            // unless a task already running for this survey holds it.
            if (holdsKey) {
                SyncState.getInstance().setCurrentSurveyKey(null);
            }

            if (success) {
                listener.onSyncSucceeded(survey);
            } else {
                listener.onSyncFailed();
            }

            super.onPostExecute(success);
        }
        @Override
        protected void onPostExecute(Boolean success) {
            handleResult(success);
        }
    }
}
