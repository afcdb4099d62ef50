// Stand-in for com.here.android.mpa.mapping.MapRoute of the HERE Android SDK 3.x (not served by any registry).
package com.here.android.mpa.mapping;

import com.here.android.mpa.routing.Route;

/**
 * A calculated route drawn on the map.
 */
public class MapRoute extends MapObject {
    private final Route mRoute;

    public MapRoute(Route route) {
        mRoute = route;
    }

    public Route getRoute() {
        return mRoute;
    }
}
