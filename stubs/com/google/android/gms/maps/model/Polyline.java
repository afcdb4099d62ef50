// Stand-in for com.google.android.gms.maps.model.Polyline of Google Maps for Android (play-services-maps, not served by any registry).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A polyline on the map, with its id ("pl0", "pl1", ... in the order of adding) and a copy of the
 * points and look it was added with.
 */
public final class Polyline {
    private final List<Polyline> mOwner;
    private final String mId;
    private final List<LatLng> mPoints;
    private final int mColor;
    private final float mWidth;

    /**
     * Made by GoogleMap.addPolyline, which passes the id and its list of polylines; remove() takes
     * the polyline out of it.
     */
    public Polyline(PolylineOptions options, String id, List<Polyline> owner) {
        mOwner = owner;
        mId = id;
        mPoints = new ArrayList<LatLng>(options.points);
        mColor = options.color;
        mWidth = options.width;
    }

    public String getId() {
        return mId;
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }

    public void remove() {
        mOwner.remove(this);
    }
}
