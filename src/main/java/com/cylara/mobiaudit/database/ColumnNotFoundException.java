/*
 * Unchecked, so dataset query code can throw it without declaring it; the message carries the
 * detail.
 */
package com.cylara.mobiaudit.database;

/**
 * A dataset filter or select list names a column, operator or value that the dataset does not
 * allow.
 */
public class ColumnNotFoundException extends RuntimeException {
    public ColumnNotFoundException(String message) {
        super(message);
    }
}
