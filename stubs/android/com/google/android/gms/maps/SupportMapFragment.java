package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Play Services' SupportMapFragment (maps): a fragment with a plain, empty
 * view and one stand-in GoogleMap for it (the same map on every call). getMapAsync hands the map
 * to its callback on the main thread, after the call returns, as the real one does. A tap on the
 * view goes to the map's marker-click listener.
 */
public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout mapView = new FrameLayout(inflater.getContext());
        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    getMap().onTap(event.getX(), event.getY());
                    v.performClick();
                }
                return true;
            }
        });
        return mapView;
    }

    public GoogleMap getMap() {
        // The map is made on the first call, even before the fragment's view exists. The real
        // getMap gave null until the view was ready.
        if (map == null) {
            map = new GoogleMap(this);
        }
        return map;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(getMap());
            }
        });
    }
}
