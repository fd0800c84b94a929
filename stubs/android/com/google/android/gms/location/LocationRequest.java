package com.google.android.gms.location;

/**
 * Stand-in for Google Play Services' LocationRequest: the quality of service asked of the fused
 * location provider. It only keeps the values; the stand-in client never connects.
 */
public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long interval = 3600000;
    private long fastestInterval = 600000;
    private float smallestDisplacement;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * Setters keep any value; Play Services throws IllegalArgumentException for an unknown
     * priority or a negative interval or displacement.
     */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        this.smallestDisplacement = meters;
        return this;
    }

    @Override
    public String toString() {
        return "LocationRequest[priority=" + priority + " interval=" + interval + "ms fastest="
                + fastestInterval + "ms smallestDisplacement=" + smallestDisplacement + "m]";
    }
}
