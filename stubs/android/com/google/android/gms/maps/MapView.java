// Stand-in for Google Play services Maps (com.google.android.gms.maps.MapView), written from the app's callers.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A view holding one GoogleMap. The host forwards its lifecycle: the camera is saved in
 * onSaveInstanceState and restored in onCreate, the map counts as loaded once resumed, tile
 * caches are dropped on low memory, and onDestroy clears the map.
 */
public class MapView extends FrameLayout {

    private static final String STATE_KEY = "com.google.android.gms.maps.MapView.camera";

    private final GoogleMap map;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean resumed;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new GoogleMap(this, null);
    }

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        map = new GoogleMap(this, options);
    }

    /** Hands this view's GoogleMap to the callback on the main looper. */
    public void getMapAsync(OnMapReadyCallback callback) {
        handler.post(() -> callback.onMapReady(map));
    }

    boolean isResumed() {
        return resumed;
    }

    public void onCreate(Bundle savedInstanceState) {
        Bundle state = savedInstanceState != null ? savedInstanceState.getBundle(STATE_KEY) : null;
        if (state != null) {
            map.restoreCamera(CameraPosition.fromLatLngZoom(
                    new LatLng(state.getDouble("latitude"), state.getDouble("longitude")),
                    state.getFloat("zoom")));
        }
    }

    public void onResume() {
        resumed = true;
        map.deliverMapLoaded();
    }

    public void onPause() {
        resumed = false;
    }

    public void onDestroy() {
        resumed = false;
        map.clear();
    }

    public void onLowMemory() {
        map.clearTileCaches();
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = map.getCameraPosition();
        Bundle state = new Bundle();
        state.putDouble("latitude", camera.target.latitude);
        state.putDouble("longitude", camera.target.longitude);
        state.putFloat("zoom", camera.zoom);
        outState.putBundle(STATE_KEY, state);
    }
}
