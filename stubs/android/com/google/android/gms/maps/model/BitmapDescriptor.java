// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.BitmapDescriptor), written from the app's callers.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker image. It holds only what it was made from: a bitmap, a drawable resource id, or the
 * hue of the default marker.
 */
public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;
    private final float hue;

    BitmapDescriptor(Bitmap bitmap, int resourceId, float hue) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
        this.hue = hue;
    }

    /** The bitmap it was made from, or null. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The drawable resource it was made from, or 0. */
    public int getResourceId() {
        return resourceId;
    }

    /** The hue of a default marker, or NaN when it was made from a bitmap or resource. */
    public float getHue() {
        return hue;
    }
}
