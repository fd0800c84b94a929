package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for Google Play Services' Marker (maps): a marker kept in its map's marker list until
 * it is removed. Markers compare by identity, as the real ones do.
 */
public final class Marker {
    private final List<Marker> owner;
    private final MarkerOptions options;

    /** Made by GoogleMap.addMarker, which passes the map's marker list. */
    public Marker(List<Marker> owner, MarkerOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public void remove() {
        owner.remove(this);
    }
}
