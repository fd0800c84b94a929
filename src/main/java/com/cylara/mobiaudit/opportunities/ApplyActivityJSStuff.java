/*
 * Script bridge, registered as MobiAuditApply, through which the loaded page ends ApplyActivity
 * and reports how the application went. close finishes with a bare RESULT_OK and success adds
 * EXTRAKEY_SUCCESS true. Both fail methods end in finishWithFailure, but the one given a message
 * first shows it in an error dialog and finishes only when that dialog is dismissed.
 */
package com.cylara.mobiaudit.opportunities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.webkit.JavascriptInterface;

import com.cylara.mobiaudit.localization.StringManager;

import org.json.JSONObject;

public class ApplyActivityJSStuff {

	// ================================================================================
	// MEMBERS
	// ================================================================================

	private final ApplyActivity activity;

	// ================================================================================
	// CTOR
	// ================================================================================

	public ApplyActivityJSStuff(ApplyActivity activity) {
		this.activity = activity;
	}

	// ================================================================================
	// PRIVATE METHODS
	// ================================================================================

	private String getMyString(String key) {
		return StringManager.getInstance().getString(key);
	}

	// ================================================================================
	// PUBLIC METHODS
	// ================================================================================

	@JavascriptInterface
	public void close() {
		// No data intent is sent, so the caller sees neither the success nor the failure extra.
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}

	@JavascriptInterface
	public void fail() {
		activity.finishWithFailure();
	}

	@JavascriptInterface
	public void fail(String jsonMessage) {
		// This default stays when the JSON has no message key or cannot be parsed:
		// {"message":"Quota full"} shows Quota full, while a plain non-JSON string keeps the
		// default.
		String letsFailWith = getMyString("R.string.message_oo_application_failed");
		// A null or empty argument behaves exactly like fail().
		if (jsonMessage != null && !"".equals(jsonMessage)) {
			try {
				letsFailWith = new JSONObject(jsonMessage).getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}

			final String message = letsFailWith;
			// Script calls arrive on a background thread, and the dialog must be made on the UI
			// thread.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					AlertDialog.Builder alertBox = new AlertDialog.Builder(activity);
					alertBox.setMessage(Html.fromHtml(message))
							.setCancelable(false)
							.setNegativeButton(getMyString("R.string.button_ok"), null)
							.setTitle(getMyString("R.string.title_error"));

					AlertDialog msg = alertBox.create();
					msg.show();
					// finishWithFailure runs only once the dialog closes, which, with cancel
					// turned off, means through its OK button.
					msg.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							activity.finishWithFailure();
						}
					});
				}
			});
		} else {
			fail();
		}
	}

	@JavascriptInterface
	public void success() {
		// Uses the same action and extra key as finishWithFailure, with true, so callers tell the
		// two apart by the extra.
		Intent data = new Intent("RESULT_ACTION");
		data.putExtra("EXTRAKEY_SUCCESS", true);
		activity.setResult(Activity.RESULT_OK, data);

		activity.finish();
	}

}
