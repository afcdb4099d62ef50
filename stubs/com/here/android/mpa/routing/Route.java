// Stand-in for com.here.android.mpa.routing.Route of the HERE Android SDK 3.x (not served by any registry).
package com.here.android.mpa.routing;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;

import java.util.List;

/**
 * A calculated route: the points it runs through.
 */
public class Route {
    private final List<GeoCoordinate> mPoints;

    Route(List<GeoCoordinate> points) {
        mPoints = points;
    }

    public List<GeoCoordinate> getRouteGeometry() {
        return mPoints;
    }

    public GeoBoundingBox getBoundingBox() {
        return GeoBoundingBox.getBoundingBoxContainingGeoCoordinates(mPoints);
    }
}
