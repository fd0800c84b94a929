/*
 * Callers must call setup before the dialog is shown. The values live in plain fields, not
 * arguments, so a re-created fragment has no listeners and a year, month and day of 0. The
 * picker's date callback goes to listener and the neutral button to clearListener.
 */
package com.cylara.mobiaudit.common;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.cylara.mobiaudit.localization.StringManager;

/**
 * A date picker with a Clear button. Cancelling is passed on to the context when it is a
 * DialogInterface.OnCancelListener.
 */
public class DatePickerFragment extends DialogFragment {
	private Context context;
	private DatePickerDialog.OnDateSetListener listener;
	private DialogInterface.OnClickListener clearListener;
	private int year, month, day;

	public void setup(Context context, DatePickerDialog.OnDateSetListener listener,
			DialogInterface.OnClickListener clearListener, int year, int month, int day) {
		this.context = context;
		this.listener = listener;
		this.clearListener = clearListener;
		this.year = year;
		this.month = month;
		this.day = day;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// month is passed as given to DatePickerDialog, which counts months from 0.
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), listener, year, month, day);
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL,
				StringManager.getInstance().getString("R.string.button_clear"), clearListener);
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Calls super first, so the fragment's own cancel handling runs before the context hears
		// of it.
		super.onCancel(dialog);
		if (context instanceof DialogInterface.OnCancelListener)
			((DialogInterface.OnCancelListener) context).onCancel(dialog);
	}
}
