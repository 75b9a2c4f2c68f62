/*
 * Stand-in for Google Play services' map model (CameraPosition): a plain working copy of the few
 * members the app uses, not the real library.
 */
package com.google.android.gms.maps.model;

/**
 * Where the map camera looks: the point at the centre of the view and the zoom level.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
