/*
 * Stand-in for Google Play services' map (SupportMapFragment): a plain working fragment that
 * holds the stand-in map, not the real library.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment showing a GoogleMap, declared in layouts as
 * &lt;fragment android:name="com.google.android.gms.maps.SupportMapFragment" .../&gt;.
 * getMapAsync hands the map over on the main thread once the fragment's view exists.
 */
public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private final List<OnMapReadyCallback> callbacks = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new GoogleMap(inflater.getContext());
        deliver();
        return map.view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map.setMyLocationEnabled(false);
    }

    /**
     * The map, or null before the fragment's view exists; for the device runner, which reads the
     * map's markers, lines and camera.
     */
    public GoogleMap getMap() {
        return map;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callbacks.add(callback);
        if (map != null) {
            deliver();
        }
    }

    private void deliver() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<OnMapReadyCallback> due = new ArrayList<>(callbacks);
                callbacks.clear();
                for (OnMapReadyCallback callback : due) {
                    callback.onMapReady(map);
                }
            }
        });
    }
}
