/*
 * Wraps the platform location manager for GeoBroker's fallback path: it creates a GPS listener and
 * a network listener only for the providers the device has, and reports their fixes and failures
 * to the broker through reportLocation and reportFailure.
 */
package com.cylara.mobiaudit.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LegacyLocationProvider
{
	public void reportLocation(Location location)
	{
		broker.success(location);
	}

	Context context;
	int timeoutMs;
	GeoBroker broker;
	String name;

	LocationManager locationManager;
	GpsLocationListener gpsListener;
	NetworkLocationListener networkListener;

	LegacyLocationProvider(String listenerName, Context ctx, int timeoutMs, GeoBroker brok)
	{
		broker = brok;
		name = listenerName;
		this.timeoutMs = timeoutMs;
		context = ctx;
		gpsListener = null;
		networkListener = null;
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// A device without a given provider gets no listener for it; both listeners receive the
		// same timeout in milliseconds.
		if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null)
		{
			gpsListener = new GpsLocationListener(context, this.timeoutMs, this);
		}
		if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null)
		{
			networkListener = new NetworkLocationListener(context, this.timeoutMs, this);
		}
	}

	/**
	 * Nulling the listeners after stopping makes a second call harmless and makes getBestLocation
	 * fall through to the placeholder.
	 */
	void stopListening()
	{
		if (gpsListener != null)
		{
			gpsListener.stop();
			gpsListener = null;
		}
		if (networkListener != null)
		{
			networkListener.stop();
			networkListener = null;
		}
	}

	public Location getBestLocation()
	{
		Location best = null;
		if (gpsListener != null)
		{
			best = gpsListener.getLocation();
		}
		// only ask the network provider when GPS has nothing
		if (best == null && networkListener != null)
		{
			best = networkListener.getLocation();
		}
		if (best == null)
		{
			// An empty Location sits at 0,0, which GeoBroker.getCurrentFix treats as no fix.
			best = new Location(LocationManager.NETWORK_PROVIDER);
		}
		return best;
	}

	public void reportFailure()
	{
		broker.fail();
	}

}
