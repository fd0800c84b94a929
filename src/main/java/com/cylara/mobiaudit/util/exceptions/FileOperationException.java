/*
 * Signals that a file could not be read or written as asked.
 */
package com.cylara.mobiaudit.util.exceptions;

/**
 * A file could not be written or read as asked. Unchecked, so the storage helpers throw it without
 * a throws clause.
 */
public class FileOperationException extends RuntimeException {
    public FileOperationException(String message) {
        super(message);
    }

    public FileOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
