package com.google.android.gms.common;

/**
 * Stand-in for Google Play Services' ConnectionResult: the outcome of a GoogleApiClient connection.
 * The stand-in client always ends with SERVICE_MISSING, as on a device without Play Services.
 */
public final class ConnectionResult {
    /**
     * Only these two codes exist here; Play Services defines many more.
     */
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + (errorCode == SUCCESS ? "SUCCESS" : errorCode == SERVICE_MISSING
                ? "SERVICE_MISSING" : "UNKNOWN_ERROR_CODE(" + errorCode + ")") + "}";
    }
}
