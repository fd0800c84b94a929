/*
 * Holds coordinate constants and computes great-circle distances in miles between points given as
 * Android Location or map LatLng values. Each distanceBetween overload reads latitude and
 * longitude in degrees from its two arguments and passes them to haversineMiles, which does all of
 * the math.
 */
package com.cylara.mobiaudit.util;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class GeoUtils {
    // Constants:
    public static int MICRODEGREES_PER_DEGREE = 1000000;
    /**
     * 90 × 1,000,000 = 90,000,000 microdegrees here and 180,000,000 for longitude, both within int
     * range.
     */
    public static int MAX_LATITUDE_E6 = 90 * MICRODEGREES_PER_DEGREE;
    public static int MAX_LONGITUDE_E6 = 180 * MICRODEGREES_PER_DEGREE;

    public static int DISTANCE_LIMIT_A = 20000;
    public static int DISTANCE_LIMIT_B = 10000;
    public static int DISTANCE_LIMIT_C = 100000;
    public static int DISTANCE_LIMIT_D = 140000;
    public static int DISTANCE_LIMIT_E = 70000;

    public static int MODE_0 = 0;
    public static int MODE_1 = 1;
    public static int MODE_2 = 2;
    public static int MODE_3 = 3;

    /**
     * Haversine formula on a sphere of radius 3959 miles. Example: from (0, 0) to (1, 0), a =
     * sin²(0.0087266) ≈ 0.0000762 and c ≈ 0.017453 radians, giving about 69.1 miles.
     */
    public static double haversineMiles(double aLatitudeDegrees, double aLongitudeDegrees,
            double bLatitudeDegrees, double bLongitudeDegrees) {
        final double EARTH_RADIUS_MILES = 3959;
        double latitudeDeltaRadians = Math.toRadians(bLatitudeDegrees - aLatitudeDegrees);
        double longitudeDeltaRadians = Math.toRadians(bLongitudeDegrees - aLongitudeDegrees);
        double a = Math.pow(Math.sin(latitudeDeltaRadians / 2), 2)
                + Math.pow(Math.sin(longitudeDeltaRadians / 2), 2) * Math.cos(Math.toRadians(aLatitudeDegrees))
                * Math.cos(Math.toRadians(bLatitudeDegrees));
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return c * EARTH_RADIUS_MILES;
    }

    public static double distanceBetween(Location aLoc, Location bLoc) {
        return haversineMiles(aLoc.getLatitude(), aLoc.getLongitude(),
                bLoc.getLatitude(), bLoc.getLongitude());
    }

    public static double distanceBetween(Location aLoc, LatLng bLatLng) {
        return haversineMiles(aLoc.getLatitude(), aLoc.getLongitude(),
                bLatLng.latitude, bLatLng.longitude);
    }

    public static double distanceBetween(LatLng aLatLng, LatLng bLatLng) {
        return haversineMiles(aLatLng.latitude, aLatLng.longitude,
                bLatLng.latitude, bLatLng.longitude);
    }
}
