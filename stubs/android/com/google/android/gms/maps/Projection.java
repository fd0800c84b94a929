package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Play Services' Projection (maps): maps a latitude/longitude to a point on the
 * map's view for the camera it was taken at, with the Web Mercator projection the real maps use
 * (a world 256 dp wide at zoom 0, doubling with each zoom level; the camera target is the centre
 * of the view).
 */
public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final float density;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.density = density;
    }

    public Point toScreenLocation(LatLng location) {
        double worldSize = 256 * density * Math.pow(2, camera.zoom);
        // Bearing and tilt play no part, since this CameraPosition has neither. The real
        // projection takes both into account.
        double x = worldX(location.longitude) - worldX(camera.target.longitude);
        // The shorter way round the date line.
        if (x > 0.5) x -= 1;
        if (x < -0.5) x += 1;
        double y = worldY(location.latitude) - worldY(camera.target.latitude);
        return new Point((int) Math.round(width / 2.0 + x * worldSize),
                (int) Math.round(height / 2.0 + y * worldSize));
    }

    /** 0..1 from longitude -180 to 180. */
    private static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** 0..1 from north to south; latitudes are clipped where Web Mercator stops. */
    private static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
