// Stand-in for com.here.android.mpa.routing.RouteWaypoint of the HERE Android SDK 3.x (not served by any registry).
package com.here.android.mpa.routing;

import com.here.android.mpa.common.GeoCoordinate;

/**
 * A point a route passes.
 */
public class RouteWaypoint {
    final GeoCoordinate coordinate;

    public RouteWaypoint(GeoCoordinate coordinate) {
        this.coordinate = coordinate;
    }
}
