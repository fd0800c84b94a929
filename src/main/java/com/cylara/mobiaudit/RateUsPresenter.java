/*
 * Decides when to ask for an app rating and handles the answer, keeping a submit counter and a
 * remind flag in the private rate_us preferences. Each successful submit bumps the counter, and
 * the tenth shows RateUsDialog with this presenter as listener and restarts the count. Rating or
 * declining turns reminders off for good.
 */
package com.cylara.mobiaudit;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.cylara.mobiaudit.localization.StringManager;

public class RateUsPresenter implements RateUsDialog.RateUsListener {
	private final FragmentActivity activity;
	private final SharedPreferences prefs;

	public RateUsPresenter(FragmentActivity parentActivity) {
		activity = parentActivity;
		prefs = activity.getSharedPreferences("rate_us", Context.MODE_PRIVATE);
	}
	
	private String translate(String key) {
		return StringManager.getInstance().getString(key);
	}

	/**
	 * Tries the market: scheme first and falls back to the web store page when no app handles it.
	 * The fallback start is not wrapped in a try, so a missing browser would throw.
	 */
	public static void openStore(FragmentActivity activity) {
		String packageName = activity.getApplicationContext().getPackageName();
		Uri uri = Uri.parse(String.format("market://details?id=%1$s",
				packageName));
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			activity.startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			uri = Uri.parse(String.format(
					"http://play.google.com/store/apps/details?id=%1$s",
					packageName));
			activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}

	private void showRateDialog() {
		RateUsDialog.setScreenName("DIALOG_RATE_US");

		RateUsDialog dialog = RateUsDialog.newInstance();
		dialog.setListener(this);
		dialog.setTitleText(translate("R.string.rate_app_title"));
		dialog.setMessageText(translate("R.string.rate_app_message"));
		dialog.setOkText(translate("R.string.button_ok"));
		dialog.setRemindLaterText(translate("R.string.button_remind"));
		dialog.setDontRemindText(translate("R.string.button_dont_remind"));
		dialog.show(activity.getSupportFragmentManager(), "RATE_US_TAG");
	}

	/**
	 * Example: a stored 9 becomes 10, the dialog shows, and 0 is saved. With REMIND_ME false the
	 * count passes 10 and keeps growing, so the dialog never shows again.
	 */
	public void onSubmitSuccess() {
		SharedPreferences.Editor editor = prefs.edit();

		int count = prefs.getInt("SUCCESSFUL_SUBMIT_COUNT", 0);
		count++;

		boolean remindMe = prefs.getBoolean("REMIND_ME", true);

		// ask every tenth successful submit, then start counting again
		if (count == 10 && remindMe) {
			showRateDialog();
			count = 0;
		}

		editor.putInt("SUCCESSFUL_SUBMIT_COUNT", count);
		editor.apply();
	}

	/**
	 * Opens the store and then turns reminders off, so the prompt never returns after a rating.
	 */
	@Override
	public void onRate() {
		RateUsPresenter.openStore(activity);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("REMIND_ME", false);
		editor.apply();
	}

	/**
	 * Nothing to do: onSubmitSuccess already reset the count to 0 when the dialog opened, so the
	 * next prompt comes after ten more submits.
	 */
	@Override
	public void onRemindLater() {

	}

	@Override
	public void onDontRemind() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("REMIND_ME", false);
		editor.apply();
	}

}
