/*
 * Stand-in for Google Play services' map model (BitmapDescriptor): a plain working copy of the few
 * members the app uses, not the real library.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker icon: either a drawable resource id or a bitmap, as BitmapDescriptorFactory made it.
 */
public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /** The drawable resource id, or 0 for an icon made from a bitmap. */
    public int getResourceId() {
        return resourceId;
    }

    /** The bitmap, or null for an icon made from a resource. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
