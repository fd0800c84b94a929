package com.google.android.gms.location;

import android.app.PendingIntent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play Services' FusedLocationProviderApi. Every call needs a connected
 * GoogleApiClient, which the stand-in client never is.
 */
public interface FusedLocationProviderApi {
    /** The extra under which a location update broadcast carries its Location. */
    String KEY_LOCATION_CHANGED = "com.google.android.location.LOCATION";

    Location getLastLocation(GoogleApiClient client);

    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent);

    void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent);
}
