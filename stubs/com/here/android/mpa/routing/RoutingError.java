// Stand-in for com.here.android.mpa.routing.RoutingError of the HERE Android SDK 3.x (not served by any registry).
package com.here.android.mpa.routing;

/**
 * How a route calculation ended.
 */
public enum RoutingError {
    NONE, INVALID_PARAMETERS
}
