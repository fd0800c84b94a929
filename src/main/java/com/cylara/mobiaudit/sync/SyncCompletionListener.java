/*
 * Callback for the end of a run; SyncManager uses it to reach onSyncComplete.
 */
package com.cylara.mobiaudit.sync;

/** Told on the UI thread when a sync run has ended. */
public interface SyncCompletionListener {
	void onComplete();
}
