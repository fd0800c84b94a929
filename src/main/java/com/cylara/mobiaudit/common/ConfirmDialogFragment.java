/*
 * The dialog text is kept in the arguments bundle, so the setters must be called after newInstance
 * and before the dialog is created, and the text survives re-creation. The tag and listener live
 * in static fields shared by every instance, so showing another confirm dialog replaces the
 * listener of one that is still open.
 */
package com.cylara.mobiaudit.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * A yes/no question. The tag of the question shown last and the listener are static, so the
 * screen that asked can tell which question was answered; the listener hears the positive button
 * only.
 */
public class ConfirmDialogFragment extends DialogFragment {
	/**
	 * Only stored and returned here; callers set it when showing a dialog and read it in the
	 * listener.
	 */
	private static String currentTag;
	private static DialogInterface.OnClickListener listener;

	public static ConfirmDialogFragment newInstance() {
		ConfirmDialogFragment f = new ConfirmDialogFragment();
		f.setArguments(new Bundle());
		return f;
	}

	public static void setCurrentTag(String tag) {
		currentTag = tag;
	}

	public static String getCurrentTag() {
		return currentTag;
	}

	public static void setListener(DialogInterface.OnClickListener l) {
		listener = l;
	}

	public void setTitle(String title) {
		getArguments().putString("title", title);
	}

	public void setMessage(String message) {
		getArguments().putString("message", message);
	}

	public void setPositiveText(String text) {
		getArguments().putString("positive", text);
	}

	public void setNegativeText(String text) {
		getArguments().putString("negative", text);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		return new AlertDialog.Builder(getActivity())
				.setTitle(args.getString("title"))
				.setMessage(args.getString("message"))
				.setPositiveButton(args.getString("positive"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Read at click time, so the listener set last gets the click; the
						// negative button only dismisses.
						if (listener != null)
							listener.onClick(dialog, which);
					}
				})
				.setNegativeButton(args.getString("negative"), null)
				.create();
	}
}
