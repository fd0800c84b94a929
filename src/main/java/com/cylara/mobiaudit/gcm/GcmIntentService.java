/*
 * Handles push intents passed in by GcmBroadcastReceiver and releases that receiver's wake lock
 * once each intent is done. Only regular messages go on to handleGcmMessage, which first checks
 * the inbox notification preference and unregisters from push when it is off. A message carrying a
 * notification body is shown as it is; any other is matched to a stored profile by its profile_id
 * extra. For an inactive profile the device is unregistered on that profile's server in the
 * background, and for an active one a sound is played and a new-survey notification is shown. The
 * two notification kinds use ids 5322 and 5321, so each replaces only an earlier notification of
 * its own kind.
 */
package com.cylara.mobiaudit.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.NEWmobiAudit.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.localization.StringManager;
import com.cylara.mobiaudit.surveys.ProfileManager;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.util.HttpFetcher;
import com.cylara.mobiaudit.util.StringUtils;

import java.util.Locale;

public class GcmIntentService extends IntentService {
	private static final String TAG = GcmIntentService.class.getName();

	public GcmIntentService() {
		super("GcmIntentService");
	}

	/**
	 * Static, so it is shared by every instance of the service in the process; null until the
	 * first sound is played.
	 */
	private static Long lastSoundTime;

	private String getMyString(String nm) {
		return StringManager.getInstance().getString(nm);
	}

	private void handleGcmMessage(Intent intent) {

		// check whether inbox notifications are enabled
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MobiAuditApplication.getAppContext());
		// Defaults to true, so a preference that was never set counts as enabled.
		final boolean enabled = sharedPref.getBoolean("pref_inbox_notifications", true);
		if (!enabled) {
			// unregister from push notifications
			MobiAudit.unregisterFromPush();
			return;
		}
		String prof_id = intent.getStringExtra("profile_id");

		Bundle extras = intent.getExtras();

		// The presence of this key marks a message that already carries its own notification text.
		if (extras.containsKey("gcm.notification.body")) {
			showGcmNotification(extras);

		} else {

			Log.w(TAG, "GCM: onMessage e- " + extras);

			ProfileManager profMan = ProfileManager.getInstance();
			profMan.load();
			// When no profile matches the id, nothing is shown and nothing is sent.
			final Profile p = profMan.getProfileById(prof_id);
			Log.w(TAG, "GCM: onMessage p - " + p);
			if (p != null) {
				if (!p.getActive()) {
					// unregister notifications
					AsyncTask<Void, Void, Void> unregisterTask = new AsyncTask<Void, Void, Void>() {

						// Posts the profile's username and password, form-encoded, to the
						// unregister page under the profile's URL, with retries; the server's
						// reply is only logged. Locale.US keeps the formatting independent of the
						// device locale.
						protected Void unregister(final Void... params) {
							HttpFetcher hf = new HttpFetcher();
							hf.setUrl(String.format(Locale.US, "%s/mobiaudit/UnregisterNotification.asp", p.getUrl()));
							hf.setBody(String.format(Locale.US, "username=%s&password=%s&application=1001", StringUtils.urlEncode(p.getUsername()), StringUtils.urlEncode(p.getPassword())));

							final String res = hf.postStringWithRetry();
							Log.w(TAG, "GCM: unregister result- " + res);
							return null;
						}

						@Override
						protected Void doInBackground(Void... params) {
							return unregister(params);
						}
					};
					// From API 11 on, execute() runs tasks one after another on a single shared
					// thread, so the thread pool executor is chosen there to let this request run
					// without waiting behind other tasks.
					if (Build.VERSION.SDK_INT >= 11) {
						unregisterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						unregisterTask.execute();
					}
				} else {
					String title = intent.getStringExtra("survey_title");
					String location = intent.getStringExtra("survey_location");
					// Missing extras become empty strings, so with both absent the notification
					// text is just " - ".
					title = title == null ? "" : title;
					location = location == null ? "" : location;
					playNotificationSound();
					showSurveyNotification(getString(R.string.app_name) + ": " + getMyString("R.string.message_gcm_new_surveys"), title + " - " + location);
				}
			}
		}
	}

	private void showGcmNotification(Bundle data) {
		NotificationCompat.Builder n = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.stat_new_survey).// smalliconres
				setContentTitle(data.getString("gcm.notification.title")).// title
				setContentText(data.getString("gcm.notification.body"));// message

		Intent intent = new Intent(this, MobiAudit.class);
		// this intent is passed in if the user clicks the notification
		Bundle parms = new Bundle();
		parms.putBoolean("EXTRAKEY_BACK_FROM_CUSTOM_NOTIFICATION", true);
		intent.putExtras(parms);
		// Intents that differ only in extras match, so this kind takes its own request code and
		// keeps its extras apart from the survey notification's.
		PendingIntent pi = PendingIntent.getActivity(this, 5322, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		n.setContentIntent(pi);

		// Issue the notification
		NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(5322, n.build());
	}

	private void showSurveyNotification(String title, String location) {
		NotificationCompat.Builder n = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.stat_new_survey).// smalliconres
				setContentTitle(title).// title
				setContentText(location);// message

		Intent intent = new Intent(this, MobiAudit.class);
		// this intent is passed in if the user clicks the notification
		Bundle parms = new Bundle();
		parms.putBoolean("EXTRAKEY_BACK_FROM_NOTIFICATION", true);
		intent.putExtras(parms);
		// Request code 0 with FLAG_UPDATE_CURRENT means each new survey notification overwrites
		// the extras of the same PendingIntent, and notify id 5321 replaces the previous survey
		// notification.
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		n.setContentIntent(pi);

		// Issue the notification
		NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(5321, n.build());
	}

	private void playNotificationSound() {
		// play a sound only if it has been at least a minute since the last time
		// a sound was played, this prevents overly
		// excited notification sounds
		final long uptime = SystemClock.uptimeMillis();

		// uptimeMillis does not advance during deep sleep, so the minute is counted in awake time.
		// With the last sound at 10000 and now 65000 the gap is 55000, and no sound plays.
		if (lastSoundTime == null || uptime - lastSoundTime >= 60000) {
			lastSoundTime = uptime;

			try {
				Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
				// Any failure to obtain or play the ringtone is swallowed, so the notification is
				// still shown.
				r.play();
			} catch (Exception e) {

			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		// The message type is read from the intent; only MESSAGE_TYPE_MESSAGE leads to any action
		// below.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			// only regular GCM messages are handled, all other message types are ignored
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				handleGcmMessage(intent);
			}
		}
		// Runs for every intent, including ones with empty extras, so the receiver's wake lock is
		// always given back.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

}
