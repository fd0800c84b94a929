package com.google.android.gms.common;

/**
 * Stand-in for Google Play Services' GooglePlayServicesNotAvailableException: thrown by the
 * stand-in AdvertisingIdClient, since Play Services is not on the device.
 */
public final class GooglePlayServicesNotAvailableException extends Exception {
    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services is not available (error " + errorCode + ")");
        this.errorCode = errorCode;
    }
}
