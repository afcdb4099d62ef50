// Stand-in for com.google.android.gms.maps.model.PolylineOptions of Google Maps for Android (play-services-maps, not served by any registry).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What a new polyline looks like: its points in order, colour (ARGB, black by default) and width
 * in pixels (10 by default).
 */
public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<LatLng>();
    int color = 0xFF000000;
    float width = 10.0f;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng p : points) {
            this.points.add(p);
        }
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }
}
