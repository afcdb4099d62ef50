// Stand-in for the interface com.obsatro.pnd.maplib.MapEventCallbacks of the TomTom MapLib SDK.
package com.obsatro.pnd.maplib;

/**
 * Told when the map controller connects to its renderer and when it loses it.
 */
public interface MapEventCallbacks {
    void onMapConnected(MapController mapController);

    void onMapDisconnected();
}
