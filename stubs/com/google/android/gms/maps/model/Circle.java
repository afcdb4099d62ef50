// Stand-in for com.google.android.gms.maps.model.Circle of Google Maps for Android (play-services-maps, not served by any registry).
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A circle on the map, with the centre, radius and colour it was added with.
 */
public final class Circle {
    private final List<Circle> mOwner;
    private final LatLng mCenter;
    private final double mRadius;
    private final int mStrokeColor;

    /**
     * Made by GoogleMap.addCircle, which passes its list of circles; remove() takes the circle
     * out of it. A circle needs a centre and a radius of at least 0.
     */
    public Circle(CircleOptions options, List<Circle> owner) {
        if (options.center == null) {
            throw new NullPointerException("center must not be null.");
        }
        if (options.radius < 0) {
            throw new IllegalArgumentException("radius is negative");
        }
        mOwner = owner;
        mCenter = options.center;
        mRadius = options.radius;
        mStrokeColor = options.strokeColor;
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public double getRadius() {
        return mRadius;
    }

    public void remove() {
        mOwner.remove(this);
    }
}
