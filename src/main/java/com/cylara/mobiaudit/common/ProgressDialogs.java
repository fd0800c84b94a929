/*
 * The static show bypasses the fragment and returns an indeterminate ProgressDialog that the
 * caller must dismiss itself. The fragment form keeps its message across re-creation by saving it
 * in the instance state.
 */
package com.cylara.mobiaudit.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A spinning progress dialog with a message: as a dialog fragment, or shown at once through
 * show(Context, String).
 */
public class ProgressDialogs extends DialogFragment {
	private String message;

	public static ProgressDialog show(Context context, String message) {
		return ProgressDialog.show(context, null, message, true);
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Restores the message saved in onSaveInstanceState, since the field is empty in a
		// re-created fragment.
		if (savedInstanceState != null)
			message = savedInstanceState.getString("message");
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.setMessage(message);
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("message", message);
		super.onSaveInstanceState(outState);
	}
}
