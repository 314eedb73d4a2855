// Stand-in for Google Play services Maps (com.google.android.gms.maps.CameraUpdate), written from the app's callers.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A camera change made by CameraUpdateFactory. GoogleMap applies it to its current camera.
 */
public final class CameraUpdate {

    interface Change {
        CameraPosition apply(GoogleMap map, CameraPosition current);
    }

    private final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }

    CameraPosition apply(GoogleMap map, CameraPosition current) {
        return change.apply(map, current);
    }
}
