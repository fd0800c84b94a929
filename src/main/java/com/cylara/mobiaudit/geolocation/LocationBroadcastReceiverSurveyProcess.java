/*
 * Receives fused location broadcasts for the PendingIntent that GeoBroker builds with request code
 * 3456344, and forwards any location in them to the application's GeoBroker through
 * onLocationChanged.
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

public class LocationBroadcastReceiverSurveyProcess extends BroadcastReceiver {

	private static final String TAG = LocationBroadcastReceiverSurveyProcess.class.getName();

	public LocationBroadcastReceiverSurveyProcess() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		Parcelable result = extras.getParcelable(LocationServices.FusedLocationApi
				.KEY_LOCATION_CHANGED);
		// Broadcasts without a location under KEY_LOCATION_CHANGED are ignored.
		if (result != null) {
			Location location = (Location)result;
			Log.i(TAG, "GS: " + location);
			MobiAuditApplication.getInstance().geoBroker.onLocationChanged(location);
		}
	}
}
