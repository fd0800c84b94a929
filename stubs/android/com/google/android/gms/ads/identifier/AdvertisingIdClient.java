package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.io.IOException;

/**
 * Stand-in for Google Play Services' AdvertisingIdClient. Without Play Services there is no
 * advertising id: getAdvertisingIdInfo throws GooglePlayServicesNotAvailableException, as the real
 * one does on such a device, and the app uses its own stored device id.
 */
public final class AdvertisingIdClient {
    private AdvertisingIdClient() {
    }

    /**
     * Throws on any thread, whereas the Play Services method can return an Info and throws
     * IllegalStateException on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException {
        throw new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING);
    }

    /** An advertising id; the stand-in never makes one. */
    public static final class Info {
        private final String id;

        private Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
