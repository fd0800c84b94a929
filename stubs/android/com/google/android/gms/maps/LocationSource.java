package com.google.android.gms.maps;

import android.location.Location;

/**
 * Stand-in for Google Play Services' LocationSource (maps). The app uses only its listener type,
 * which GeoBroker calls with each fix.
 */
public interface LocationSource {
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
