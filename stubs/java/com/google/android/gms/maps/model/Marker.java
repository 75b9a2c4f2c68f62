/*
 * Stand-in for Google Play services' map model (Marker): a plain working copy of the few members
 * the app uses, not the real library.
 */
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

/**
 * A pin on the map. It sits in its map's marker list until remove() or the map's clear(), and
 * redraws the map view when it moves. getPosition/setPosition are public so that an
 * ObjectAnimator can move it through Property.of(Marker.class, LatLng.class, "position").
 */
public final class Marker {
    private final List<Marker> owner;
    private final View view;
    private LatLng position;
    private String title;
    private final BitmapDescriptor icon;
    private float rotation;

    /**
     * Made by GoogleMap.addMarker, which passes its marker list and its view.
     */
    public Marker(MarkerOptions options, List<Marker> owner, View view) {
        this.owner = owner;
        this.view = view;
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        view.invalidate();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        view.invalidate();
    }

    public void remove() {
        owner.remove(this);
        view.invalidate();
    }
}
