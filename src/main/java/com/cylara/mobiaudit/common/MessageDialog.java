/*
 * Title, message and button text go into the arguments bundle, so the setters are called between
 * newInstance and showing. The exception is a plain field and is lost if the fragment is
 * re-created, in which case only the single button appears. The details button opens a second
 * dialog through ErrorDetailsListener.
 */
package com.cylara.mobiaudit.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.cylara.mobiaudit.localization.StringManager;

/**
 * A message with one button. With an exception set, a second button shows its details.
 */
public class MessageDialog extends DialogFragment {
	/** Kept out of the arguments: an exception need not survive a saved state. */
	private Exception exception;

	public static MessageDialog newInstance() {
		MessageDialog d = new MessageDialog();
		d.setArguments(new Bundle());
		return d;
	}

	public void setTitle(String title) {
		getArguments().putString("title", title);
	}

	public void setMessage(String message) {
		getArguments().putString("message", message);
	}

	public void setButtonText(String text) {
		getArguments().putString("button", text);
	}

	public void setException(Exception ex) {
		exception = ex;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(args.getString("title"))
				.setMessage(args.getString("message"))
				.setPositiveButton(args.getString("button"), null);
		// Captured in a final local so the anonymous listener can use it.
		final Exception ex = exception;
		if (ex != null) {
			builder.setNeutralButton(StringManager.getInstance().getString("ma_error_more"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// getActivity is called at click time, so the details dialog opens on
							// the current activity.
							new ErrorDetailsListener(getActivity()).showDetails(ex);
						}
					});
		}
		return builder.create();
	}
}
