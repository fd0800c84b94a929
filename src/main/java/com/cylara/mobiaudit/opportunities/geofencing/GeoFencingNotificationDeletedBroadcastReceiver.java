/*
 * Only sets the static GeoFencingService.notificationDeleted flag. The receiver ignores the
 * intent's contents and never clears the flag.
 */
package com.cylara.mobiaudit.opportunities.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Delete intent of the opportunity notification: once the user dismisses it, the same
 * opportunity is not shown again until another one is found.
 */
public class GeoFencingNotificationDeletedBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		GeoFencingService.notificationDeleted = true;
	}
}
