// Stand-in for com.here.android.mpa.routing.RouteResult of the HERE Android SDK 3.x (not served by any registry).
package com.here.android.mpa.routing;

/**
 * One route a calculation found.
 */
public class RouteResult {
    private final Route mRoute;

    RouteResult(Route route) {
        mRoute = route;
    }

    public Route getRoute() {
        return mRoute;
    }
}
