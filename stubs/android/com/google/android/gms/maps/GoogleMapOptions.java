// Stand-in for Google Play services Maps (com.google.android.gms.maps.GoogleMapOptions), written from the app's callers.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Options for a MapView made in code: lite mode (a static map that takes no gestures) and the
 * starting camera.
 */
public final class GoogleMapOptions {
    private boolean liteMode;
    private CameraPosition camera;

    public GoogleMapOptions() {
    }

    public GoogleMapOptions liteMode(boolean enabled) {
        this.liteMode = enabled;
        return this;
    }

    public GoogleMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }

    public boolean getLiteMode() {
        return liteMode;
    }

    public CameraPosition getCamera() {
        return camera;
    }
}
