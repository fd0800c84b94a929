/*
 * Binds ProviderLocationListener to the GPS provider; all fix storage, update timing and failure
 * reporting live in the superclass.
 */
package com.cylara.mobiaudit.geolocation;

import android.content.Context;
import android.location.LocationManager;

/**
 * The GPS provider's fixes for LegacyLocationProvider.
 */
public class GpsLocationListener extends ProviderLocationListener {

	public GpsLocationListener(Context context, int timeoutMs, LegacyLocationProvider provider) {
		super(LocationManager.GPS_PROVIDER, context, timeoutMs, provider);
	}
}
