// Stand-in for com.obsatro.navapp.Routeable of the TomTom NavApp SDK (IPC client of the NavApp).
package com.obsatro.navapp;

import java.util.List;

/**
 * A place the NavApp can plan a route to.
 */
public interface Routeable {

    /** Receives the places found by a request. */
    interface ListListener {
        void onRoutable(List<Routeable> routeableList);
    }

    double getLatitude();

    double getLongitude();

    Address getAddress();
}
