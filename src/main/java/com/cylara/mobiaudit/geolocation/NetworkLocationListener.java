/*
 * Binds ProviderLocationListener to the network provider, leaving fix storage, update timing and
 * failure reporting to the superclass.
 */
package com.cylara.mobiaudit.geolocation;

import android.content.Context;
import android.location.LocationManager;

/**
 * The network provider's fixes for LegacyLocationProvider.
 */
public class NetworkLocationListener extends ProviderLocationListener {

	public NetworkLocationListener(Context context, int timeoutMs, LegacyLocationProvider provider) {
		super(LocationManager.NETWORK_PROVIDER, context, timeoutMs, provider);
	}
}
