/*
 * Nothing here checks the calling thread. The real GoogleMap may only be used from the main thread
 * and throws when it is called from another.
 */
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play Services' GoogleMap (maps): a plain map that keeps its markers, camera
 * and map type in memory and projects latitude/longitude to points on its view (see Projection).
 * It draws nothing and fetches no tiles. As on the real map, each camera move reaches the
 * OnCameraChangeListener afterwards, on the main thread. A tap on the map's view within 24 dp of
 * a marker's position reaches the OnMarkerClickListener with the nearest such marker.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final SupportMapFragment fragment;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private boolean buildingsEnabled = true;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;

    /** Made by SupportMapFragment; the projection uses the size of the fragment's view. */
    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public Projection getProjection() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        View view = fragment.getView();
        int width = view != null && view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        int height = view != null && view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        return new Projection(camera, width, height, metrics.density);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        final CameraPosition moved = camera;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) cameraChangeListener.onCameraChange(moved);
            }
        });
    }

    /** The stand-in has nothing to animate: the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    /**
     * This only stores the flag. The real map throws SecurityException when the app lacks location
     * permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    /** Called by SupportMapFragment's view for a tap at (x, y) on it. */
    boolean onTap(float x, float y) {
        if (markerClickListener == null) return false;
        Projection projection = getProjection();
        float radius = 24 * Resources.getSystem().getDisplayMetrics().density;
        Marker nearest = null;
        double nearestDistance = radius;
        for (Marker marker : new ArrayList<Marker>(markers)) {
            android.graphics.Point p = projection.toScreenLocation(marker.getPosition());
            double distance = Math.hypot(p.x - x, p.y - y);
            if (distance <= nearestDistance) {
                nearest = marker;
                nearestDistance = distance;
            }
        }
        // When the listener returns false, nothing more happens here. On the real map, a false
        // result lets the default follow: the camera moves to the marker and its info window
        // opens.
        return nearest != null && markerClickListener.onMarkerClick(nearest);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }
}
