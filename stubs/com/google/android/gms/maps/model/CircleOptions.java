// Stand-in for com.google.android.gms.maps.model.CircleOptions of Google Maps for Android (play-services-maps, not served by any registry).
package com.google.android.gms.maps.model;

/**
 * What a new circle looks like: centre, radius in metres and outline colour (black by default).
 */
public final class CircleOptions {
    LatLng center;
    double radius;
    int strokeColor = 0xFF000000;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }
}
