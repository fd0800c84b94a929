/*
 * An unchecked exception for rejected row values, so callers need not declare it; both
 * constructors pass straight to RuntimeException.
 */
package com.cylara.mobiaudit.database;

/**
 * Row values handed to a dataset are not in a form it takes.
 */
public class DataFormatException extends RuntimeException {
    public DataFormatException(String message) {
        super(message);
    }

    public DataFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
