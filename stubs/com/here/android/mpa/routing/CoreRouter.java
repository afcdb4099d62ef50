// Stand-in for com.here.android.mpa.routing.CoreRouter of the HERE Android SDK 3.x (not served by any registry).
package com.here.android.mpa.routing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The route calculator. There is neither routing service nor offline map data here, so every
 * calculation ends, on the main thread, with no route and NO_CONNECTIVITY.
 */
public class CoreRouter implements Router<List<RouteResult>, RoutingError> {
    public void calculateRoute(RoutePlan plan, final Router.Listener<List<RouteResult>, RoutingError> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCalculateRouteFinished(new ArrayList<RouteResult>(), RoutingError.NO_CONNECTIVITY);
            }
        });
    }
}
