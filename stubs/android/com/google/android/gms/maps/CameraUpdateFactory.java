// Stand-in for Google Play services Maps (com.google.android.gms.maps.CameraUpdateFactory), written from the app's callers.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /** Moves the camera to the point and keeps the zoom. */
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate((map, current) -> CameraPosition.fromLatLngZoom(latLng, current.zoom));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((map, current) -> CameraPosition.fromLatLngZoom(latLng, zoom));
    }

    /**
     * Centres the bounds and takes the largest zoom at which their Web-Mercator span fits the map
     * area, less the map's padding and `padding` pixels on every side.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((map, current) -> {
            double availableWidth = map.viewWidth() - map.paddingLeft - map.paddingRight - 2.0 * padding;
            double availableHeight = map.viewHeight() - map.paddingTop - map.paddingBottom - 2.0 * padding;
            if (availableWidth <= 0 || availableHeight <= 0) {
                throw new IllegalStateException("View size is too small after padding is applied.");
            }
            double east = bounds.northeast.longitude;
            if (bounds.southwest.longitude > east) {
                east += 360.0;
            }
            double spanX = Projection.mercatorX(east) - Projection.mercatorX(bounds.southwest.longitude);
            double spanY = Projection.mercatorY(bounds.southwest.latitude) - Projection.mercatorY(bounds.northeast.latitude);
            double worldSizeAtZoomZero = 256.0 * map.density();
            double zoomX = Math.log(availableWidth / (worldSizeAtZoomZero * spanX)) / Math.log(2);
            double zoomY = Math.log(availableHeight / (worldSizeAtZoomZero * spanY)) / Math.log(2);
            return CameraPosition.fromLatLngZoom(bounds.getCenter(), (float) Math.min(zoomX, zoomY));
        });
    }
}
