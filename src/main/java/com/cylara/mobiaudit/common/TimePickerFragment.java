/*
 * Built like DatePickerFragment: setup must be called before showing, and the fields are not
 * saved, so a re-created fragment has no listeners and shows 00:00. The time-set callback goes to
 * listener and the neutral button to clearListener.
 */
package com.cylara.mobiaudit.common;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;

import com.cylara.mobiaudit.localization.StringManager;

/**
 * A time picker with a Clear button. Cancelling is passed on to the context when it is a
 * DialogInterface.OnCancelListener.
 */
public class TimePickerFragment extends DialogFragment {
	private Context context;
	private TimePickerDialog.OnTimeSetListener listener;
	private DialogInterface.OnClickListener clearListener;
	private int hour, minute;

	public void setup(Context context, TimePickerDialog.OnTimeSetListener listener,
			DialogInterface.OnClickListener clearListener, int hour, int minute) {
		this.context = context;
		this.listener = listener;
		this.clearListener = clearListener;
		this.hour = hour;
		this.minute = minute;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Follows the device's 12/24-hour setting; hour is still given in 24-hour form, as
		// TimePickerDialog expects.
		TimePickerDialog dialog = new TimePickerDialog(getActivity(), listener, hour, minute,
				DateFormat.is24HourFormat(getActivity()));
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL,
				StringManager.getInstance().getString("R.string.button_clear"), clearListener);
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Super runs first; then the context, if it listens for cancels, is told with the same
		// dialog.
		super.onCancel(dialog);
		if (context instanceof DialogInterface.OnCancelListener)
			((DialogInterface.OnCancelListener) context).onCancel(dialog);
	}
}
