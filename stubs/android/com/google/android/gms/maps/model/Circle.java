// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.Circle), written from the app's callers.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A circle on a GoogleMap, kept in the map's list of circles until removed.
 */
public final class Circle {
    private final List<Circle> owner;
    private LatLng center;
    private double radius;
    private final int fillColor;
    private final int strokeColor;
    private final float strokeWidth;

    public Circle(List<Circle> owner, CircleOptions options) {
        this.owner = owner;
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.fillColor = options.getFillColor();
        this.strokeColor = options.getStrokeColor();
        this.strokeWidth = options.getStrokeWidth();
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void remove() {
        owner.remove(this);
    }
}
