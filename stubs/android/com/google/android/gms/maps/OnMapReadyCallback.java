package com.google.android.gms.maps;

/**
 * Stand-in for Google Play Services' OnMapReadyCallback (maps).
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
