/*
 * Redirects each incoming intent explicitly to GcmIntentService in this app's own package and
 * starts it wakefully, so the device stays awake until the service releases the lock.
 */
package com.cylara.mobiaudit.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM messages and hands them to GcmIntentService under a wake lock, which the service
 * releases with completeWakefulIntent when it has handled the message.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
		// setComponent returns the same intent, so its extras reach the service unchanged.
		startWakefulService(context, intent.setComponent(comp));
	}
}
