/*
 * Used as a click listener on views tagged with an exception, and directly through showDetails
 * from other dialogs. The dialog text is the full stack trace from Log.getStackTraceString.
 */
package com.cylara.mobiaudit.common;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.cylara.mobiaudit.localization.StringManager;

/**
 * Shows the details (message and stack trace) of the Exception held in the clicked view's tag.
 */
public class ErrorDetailsListener implements View.OnClickListener {
	private final Activity activity;

	public ErrorDetailsListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Views with any other tag, or none, are ignored.
		if (v.getTag() instanceof Exception)
			showDetails((Exception) v.getTag());
	}

	public void showDetails(Exception ex) {
		new AlertDialog.Builder(activity)
				.setTitle(StringManager.getInstance().getString("R.string.title_error"))
				.setMessage(Log.getStackTraceString(ex))
				.setPositiveButton(StringManager.getInstance().getString("R.string.button_ok"), null)
				.show();
	}
}
