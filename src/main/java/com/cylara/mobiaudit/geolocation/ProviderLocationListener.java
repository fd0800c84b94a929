/*
 * The constructor seeds the latest fix from the provider's last known location and subscribes,
 * each update is stored and forwarded to reportLocation, and stop unsubscribes. A missing
 * permission is logged and reported through reportFailure instead of being thrown. Updates keep
 * arriving until the owner calls stop.
 */
package com.cylara.mobiaudit.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * Follows one LocationManager provider for LegacyLocationProvider: keeps its latest fix (seeded
 * with the provider's last known one) and reports each new fix, asked at most every timeoutMs.
 */
class ProviderLocationListener implements LocationListener {

	private static final String TAG = ProviderLocationListener.class.getName();

	private final LocationManager locationManager;
	private final LegacyLocationProvider provider;
	private Location location;

	ProviderLocationListener(String providerName, Context context, int timeoutMs, LegacyLocationProvider provider) {
		this.provider = provider;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			// If this throws, location stays null and the update request below is skipped.
			location = locationManager.getLastKnownLocation(providerName);
			// Updates are delivered on the main thread, whichever thread started the listener.
			locationManager.requestLocationUpdates(providerName, timeoutMs, 0, this, Looper.getMainLooper());
		} catch (SecurityException e) {
			Log.e(TAG, "no location permission for " + providerName, e);
			// The exception is not rethrown, so the object is still built and stop can still be
			// called on it.
			provider.reportFailure();
		}
	}

	/**
	 * The latest fix, or null when the provider has given none.
	 */
	public Location getLocation() {
		return location;
	}

	public void stop() {
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
		// The field is set before the report, so getLocation already returns this fix during
		// reportLocation.
		provider.reportLocation(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
