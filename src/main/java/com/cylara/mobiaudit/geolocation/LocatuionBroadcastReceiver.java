/*
 * Receives the fused location broadcasts that GeoBroker.onConnected requests through its
 * PendingIntent and forwards each location to the application's GeoBroker, which validates it and
 * notifies the listeners.
 */
package com.cylara.mobiaudit.geolocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.gms.location.LocationServices;
import com.cylara.mobiaudit.MobiAuditApplication;

public class LocatuionBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = LocatuionBroadcastReceiver.class.getName();


	public LocatuionBroadcastReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		Parcelable result = extras.getParcelable(LocationServices.FusedLocationApi
				.KEY_LOCATION_CHANGED);
		// Broadcasts that carry no location under KEY_LOCATION_CHANGED are ignored.
		if (result != null) {
			Location location = (Location)result;
			Log.i(TAG, "GS: " + location);
			MobiAuditApplication.getInstance().geoBroker.onLocationChanged(location);
		}
	}
}
