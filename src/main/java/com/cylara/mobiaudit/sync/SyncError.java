/*
 * Immutable pair of an HTML message and its optional cause. exception may be null, and toString
 * returns only the message, so the cause never reaches the dialog.
 */
package com.cylara.mobiaudit.sync;

/**
 * One error of a sync run: the message shown to the user (HTML) and the exception behind it,
 * if any. toString gives the message, which the error dialog joins and renders as HTML.
 */
public class SyncError {
	private final String message;
	private final Exception exception;

	public SyncError(String message, Exception exception) {
		this.message = message;
		this.exception = exception;
	}

	public String getMessage() {
		return message;
	}

	public Exception getException() {
		return exception;
	}

	@Override
	public String toString() {
		return message;
	}
}
