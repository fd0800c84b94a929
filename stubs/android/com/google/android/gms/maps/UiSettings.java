package com.google.android.gms.maps;

/**
 * Stand-in for Google Play Services' UiSettings (maps): keeps the setting; the stand-in map draws
 * no controls.
 */
public final class UiSettings {
    private boolean zoomControlsEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
