// Stand-in for com.here.android.mpa.routing.CoreRouter of the HERE Android SDK 3.x (not served by any registry).
package com.here.android.mpa.routing;

import android.os.Handler;
import android.os.Looper;

import com.here.android.mpa.common.GeoCoordinate;

import java.util.ArrayList;
import java.util.List;

import stubs.services.Gazetteer;

/**
 * The route calculator. With no map data here, it routes from the plan's first waypoint to its
 * last as the Google web services stand-in does (stubs.services.Gazetteer.route), and answers on
 * the main thread: one route, or none and INVALID_PARAMETERS for a plan of fewer than two
 * waypoints.
 */
public class CoreRouter implements Router<List<RouteResult>, RoutingError> {
    public void calculateRoute(RoutePlan plan, final Router.Listener<List<RouteResult>, RoutingError> listener) {
        final List<RouteResult> results = new ArrayList<RouteResult>();
        if (plan.waypoints.size() >= 2) {
            GeoCoordinate from = plan.waypoints.get(0).coordinate;
            GeoCoordinate to = plan.waypoints.get(plan.waypoints.size() - 1).coordinate;
            List<GeoCoordinate> points = new ArrayList<GeoCoordinate>();
            for (double[] p : Gazetteer.route(new double[] { from.getLatitude(), from.getLongitude() },
                    new double[] { to.getLatitude(), to.getLongitude() })) {
                points.add(new GeoCoordinate(p[0], p[1]));
            }
            results.add(new RouteResult(new Route(points)));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCalculateRouteFinished(results, results.isEmpty() ? RoutingError.INVALID_PARAMETERS : RoutingError.NONE);
            }
        });
    }
}
