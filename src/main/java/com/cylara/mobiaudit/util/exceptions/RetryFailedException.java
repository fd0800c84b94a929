/*
 * Signals that a write succeeded only on a retry, carrying the first attempt's failure.
 */
package com.cylara.mobiaudit.util.exceptions;

/**
 * A write succeeded only after a failed attempt; the cause is that attempt's failure. It is not a
 * FileOperationException, because the data did reach the file.
 */
public class RetryFailedException extends RuntimeException {
    public RetryFailedException(Throwable cause) {
        super(cause);
    }
}
