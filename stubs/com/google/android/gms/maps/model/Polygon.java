// Stand-in for com.google.android.gms.maps.model.Polygon of Google Maps for Android (play-services-maps, not served by any registry).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A polygon on the map, with a copy of the outline and colours it was added with.
 */
public final class Polygon {
    private final List<Polygon> mOwner;
    private final List<LatLng> mPoints;
    private final int mFillColor;
    private final int mStrokeColor;
    private final float mStrokeWidth;

    /**
     * Made by GoogleMap.addPolygon, which passes its list of polygons; remove() takes the polygon
     * out of it.
     */
    public Polygon(PolygonOptions options, List<Polygon> owner) {
        mOwner = owner;
        mPoints = new ArrayList<LatLng>(options.points);
        mFillColor = options.fillColor;
        mStrokeColor = options.strokeColor;
        mStrokeWidth = options.strokeWidth;
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }

    public void remove() {
        mOwner.remove(this);
    }
}
