package com.google.android.gms.maps;

import android.content.Context;

/**
 * Stand-in for Google Play Services' MapsInitializer (maps). The stand-in map needs no
 * initialisation, so this reports success (0, ConnectionResult.SUCCESS).
 */
public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return 0;
    }
}
