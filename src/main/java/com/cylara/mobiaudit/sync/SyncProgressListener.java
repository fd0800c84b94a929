/*
 * Callback for each sync step; SyncManager routes them to onSyncProgress.
 */
package com.cylara.mobiaudit.sync;

/** Receives each step of a sync run on the UI thread. */
public interface SyncProgressListener {
	void onProgress(SyncProgress progress);
}
