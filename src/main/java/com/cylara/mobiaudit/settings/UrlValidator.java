/*
 * Normalizes the typed URL and tests it against Android's Patterns.WEB_URL. A match returns true
 * with no UI. A miss shows a confirm dialog and returns false, leaving any save to the dialog's
 * positive answer.
 */
package com.cylara.mobiaudit.settings;

import android.util.Patterns;

import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.common.ConfirmDialogFragment;
import com.cylara.mobiaudit.localization.StringManager;

/**
 * Checks the server URL typed on the profile edit screen. An address that does not look like a
 * web address gets a confirm dialog; its positive answer reaches ProfileEditFragment.onClick
 * (the static listener it registered), which saves the form as typed.
 */
public class UrlValidator {

	private static String translate(String key) {
		return StringManager.getInstance().getString(key);
	}

	/**
	 * Judges the URL the way ProfileEditFragment completes it: the scheme is optional and a
	 * trailing "..." stands for the default domain.
	 */
	public static boolean isValid(String url, MobiAudit activity) {
		String host = url.trim().replaceFirst("^(?i)https?://", "");
		if (host.endsWith("...")) {
			host = host.substring(0, host.length() - 3) + ".vendor.example";
		}
		if (Patterns.WEB_URL.matcher("https://" + host).matches()) {
			return true;
		}

		ConfirmDialogFragment confirm = ConfirmDialogFragment.newInstance();
		confirm.setTitle(translate("R.string.title_warning"));
		// The message shows the URL exactly as typed, before trimming and scheme removal.
		confirm.setMessage(String.format(translate("R.string.message_invalid_url"), url));
		confirm.setPositiveText(translate("R.string.button_save"));
		confirm.setNegativeText(translate("R.string.button_cancel"));
		confirm.show(activity.getSupportFragmentManager(), "INVALID_URL");
		return false;
	}
}
