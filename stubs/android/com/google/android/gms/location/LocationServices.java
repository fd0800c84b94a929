package com.google.android.gms.location;

import android.app.PendingIntent;
import android.location.Location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play Services' LocationServices: the API token and the fused location
 * provider. As with the real one, calling the provider through a client that is not connected
 * throws IllegalStateException; the stand-in client never connects.
 */
public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            requireConnected(client);
            // This returns null even when the client is connected; the real provider gives the
            // last known fix and returns null only when it has none.
            return null;
        }

        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
            requireConnected(client);
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
            requireConnected(client);
        }
    };

    private LocationServices() {
    }

    private static void requireConnected(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }
}
