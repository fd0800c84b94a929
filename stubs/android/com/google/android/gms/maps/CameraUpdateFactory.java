package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Play Services' CameraUpdateFactory (maps).
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /**
     * Works even before any map or MapsInitializer has set up Maps, unlike Play Services, whose
     * factory throws until then.
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(CameraPosition.fromLatLngZoom(latLng, zoom));
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition);
    }
}
