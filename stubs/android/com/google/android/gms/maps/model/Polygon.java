// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.Polygon), written from the app's callers.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A polygon on a GoogleMap, kept in the map's list of polygons until removed.
 */
public final class Polygon {
    private final List<Polygon> owner;
    private final List<LatLng> points;

    public Polygon(List<Polygon> owner, PolygonOptions options) {
        this.owner = owner;
        this.points = new ArrayList<>(options.getPoints());
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void remove() {
        owner.remove(this);
    }
}
