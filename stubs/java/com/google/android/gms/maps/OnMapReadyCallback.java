/*
 * Stand-in for Google Play services' map (OnMapReadyCallback): not the real library.
 */
package com.google.android.gms.maps;

/**
 * Told by SupportMapFragment.getMapAsync when the map can be used.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
