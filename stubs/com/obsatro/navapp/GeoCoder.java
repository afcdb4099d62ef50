// Stand-in for com.obsatro.navapp.GeoCoder of the TomTom NavApp SDK (IPC client of the NavApp); the connected NavApp answers.
package com.obsatro.navapp;

/**
 * Geocoding requests to the NavApp.
 */
public class GeoCoder {
    private final NavAppClient mClient;

    GeoCoder(NavAppClient client) {
        mClient = client;
    }

    /**
     * Asks for up to maxResults places at the location; the listener gets them.
     *
     * @throws IllegalStateException when the client is not connected to a NavApp.
     */
    public void getRouteableFromLocation(double latitude, double longitude, int maxResults, Routeable.ListListener listener) {
        mClient.checkConnected().placesNear(latitude, longitude, maxResults, listener);
    }
}
