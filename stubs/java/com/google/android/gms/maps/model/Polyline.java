/*
 * Stand-in for Google Play services' map model (Polyline): a plain working copy of the few members
 * the app uses, not the real library.
 */
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A line through points on the map. It sits in its map's polyline list until remove() or the
 * map's clear().
 */
public final class Polyline {
    private final List<Polyline> owner;
    private final View view;
    private final List<LatLng> points;
    private final float width;
    private final int color;

    /**
     * Made by GoogleMap.addPolyline, which passes its polyline list and its view.
     */
    public Polyline(PolylineOptions options, List<Polyline> owner, View view) {
        this.owner = owner;
        this.view = view;
        this.points = new ArrayList<>(options.points);
        this.width = options.width;
        this.color = options.color;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public void remove() {
        owner.remove(this);
        view.invalidate();
    }
}
