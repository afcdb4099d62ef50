// Stand-in for com.here.android.mpa.routing.RoutePlan of the HERE Android SDK 3.x (not served by any registry).
package com.here.android.mpa.routing;

import java.util.ArrayList;
import java.util.List;

/**
 * The waypoints of a route to calculate, start first.
 */
public class RoutePlan {
    final List<RouteWaypoint> waypoints = new ArrayList<RouteWaypoint>();

    public RoutePlan addWaypoint(RouteWaypoint waypoint) {
        waypoints.add(waypoint);
        return this;
    }
}
