/*
 * Shows a three-button rate-the-app prompt whose title, message and button labels can be set
 * before showing and are kept across recreation through the saved instance state. Button clicks
 * are routed to a RateUsListener: positive to onRate, neutral to onRemindLater, negative to
 * onDontRemind.
 */
package com.cylara.mobiaudit;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.NEWmobiAudit.R;

public class RateUsDialog extends DialogFragment implements
		DialogInterface.OnClickListener {
	/**
	 * Static, so it is shared by every instance and outlives any single dialog.
	 */
	public static String screenName;
	private static final String TAG = RateUsDialog.class
			.getName();
	private String titleText = "Rate this app";
	private String messageText = "If you enjoy this app, please take a moment to rate it.";
	private String okText = "OK";
	private String remindLaterText = "Remind me later";
	private String dontRemindText = "Don't remind me";
	/**
	 * Not saved with the instance state: a recreated dialog has no listener until setListener is
	 * called again, and until then its clicks only log a warning.
	 */
	private RateUsListener listener;

	public static RateUsDialog newInstance() {
		return new RateUsDialog();
	}

	public static void setScreenName(String screenNamePar) {
		screenName = screenNamePar;
	}

	public void setListener(RateUsListener listener) {
		this.listener = listener;
	}

	public void setOkText(String okText) {
		this.okText = okText;
	}

	public void setRemindLaterText(String remindLaterText) {
		this.remindLaterText = remindLaterText;
	}

	public void setDontRemindText(String dontRemindText) {
		this.dontRemindText = dontRemindText;
	}

	public void setTitleText(String titleText) {
		this.titleText = titleText;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (listener == null) {
			Log.w(TAG, "No interface set for click handling.");
			return;
		}

		switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				listener.onRate();
				break;
			case DialogInterface.BUTTON_NEGATIVE: // «Не напоминать»
				listener.onDontRemind();
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				listener.onRemindLater();
				break;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		MobiAuditApplication.clearPauseTime();

		// Restores the texts saved by onSaveInstanceState. The bundle keys must match those used
		// there, where CANCELBUTTON holds the don't-remind label.
		if (savedInstanceState != null) {
			titleText = savedInstanceState.getString("TITLE");
			messageText = savedInstanceState.getString("MESSAGE");
			okText = savedInstanceState.getString("OKBUTTON");
			dontRemindText = savedInstanceState.getString("CANCELBUTTON");
			remindLaterText = savedInstanceState.getString("NEUTRALBUTTON");
		}

		// Cancelling reaches the fragment's own cancel handling rather than onClick, so none of
		// the listener callbacks run.
		return new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.MyDialogNoTitleStyle)
				.setTitle(titleText).setMessage(messageText)
				.setPositiveButton(okText, this)
				.setNeutralButton(remindLaterText, this)
				.setNegativeButton(dontRemindText, this)
				.setOnCancelListener(this).create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("TITLE", titleText);
		outState.putString("MESSAGE", messageText);
		outState.putString("OKBUTTON", okText);
		outState.putString("CANCELBUTTON", dontRemindText);
		outState.putString("NEUTRALBUTTON", remindLaterText);

		super.onSaveInstanceState(outState);
	}

	public interface RateUsListener {
		
		void onRate();

		void onRemindLater();

		void onDontRemind();
	}
}
