/*
 * Foreground service that keeps an ongoing notification up while a survey is being completed; it
 * does no other work and cannot be bound. Tapping the notification reopens SurveyActivity with the
 * "EXTRAKEY_BACK_FROM_SURVEY_HEARTBEAT" flag set.
 */
package com.cylara.mobiaudit.survey;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.localization.StringManager;

public class HeartBeatService extends Service {
	private static final String TAG = HeartBeatService.class.getName();

    private String getLocalizedString(String key) {
        return StringManager.getInstance().getString(key);
    }

    @Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "SERVICE onCreate!");

		NotificationCompat.Builder b = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.stat_completing).setWhen(0L).setContentTitle(getString(R.string.app_name) + ": " + getLocalizedString("R.string.title_survey_completing_service"))
				.setContentText(getLocalizedString("R.string.title_survey_completing_service_sub"));
		// FLAG_UPDATE_CURRENT with request code 0 reuses a single pending intent and refreshes its
		// extras on each creation.
		Intent newIntent = new Intent(this, SurveyActivity.class);
		newIntent.putExtra("EXTRAKEY_BACK_FROM_SURVEY_HEARTBEAT", true);
		PendingIntent pi = PendingIntent.getActivity(this, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		b.setContentIntent(pi);

		// Notification id 8465 stays visible until the service stops; onStartCommand keeps the
		// default restart behavior.
		startForeground(8465, b.build());

		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "SERVICE onDestroy!");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

}
