/*
 * A FilterOutputStream that forwards every write to out and reports the running total to the
 * listener on the writing thread; totalLength is only passed along.
 */
package com.cylara.mobiaudit.util;

import com.cylara.mobiaudit.util.view.ProgressListener;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes bytes on to out and tells the listener the count written so far against totalLength
 * after each write.
 */
public class ProgressOutputStream extends FilterOutputStream {
    private final long totalLength;
    private final ProgressListener listener;
    /**
     * Counts bytes accepted since construction; it is never reset.
     */
    private long written;

    public ProgressOutputStream(long totalLength, OutputStream out, ProgressListener listener) {
        super(out);
        this.totalLength = totalLength;
        this.listener = listener;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        written++;
        listener.onProgress(written, totalLength);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Forwards the slice to out in one call; FilterOutputStream's default would push it
        // through write(int) byte by byte. write(byte[]) also ends up here, so each byte is
        // counted once.
        out.write(b, off, len);
        written += len;
        listener.onProgress(written, totalLength);
    }
}
