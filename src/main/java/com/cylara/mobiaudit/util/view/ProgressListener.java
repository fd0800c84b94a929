/*
 * Called by ProgressOutputStream after each write with the bytes done and the total.
 */
package com.cylara.mobiaudit.util.view;

/**
 * Told how far a transfer has got.
 */
public interface ProgressListener {
    void onProgress(long uploadedBytes, long totalBytes);
}
