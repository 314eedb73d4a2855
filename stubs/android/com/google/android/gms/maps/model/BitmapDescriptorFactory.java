// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.BitmapDescriptorFactory), written from the app's callers.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Play services throws here until Maps is initialized; this stub never does.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(null, 0, hue);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId, Float.NaN);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image, 0, Float.NaN);
    }
}
