// Stand-in for com.obsatro.navapp.TripManager of the TomTom NavApp SDK (IPC client of the NavApp); listeners are kept, requests about trips need a NavApp connection.
package com.obsatro.navapp;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Trip requests to the NavApp and the listeners told about the active trip.
 */
public class TripManager {
    private final NavAppClient mClient;
    private final Set<Trip.Listener> mTripListeners = new LinkedHashSet<Trip.Listener>();

    TripManager(NavAppClient client) {
        mClient = client;
    }

    public synchronized void registerTripListener(Trip.Listener listener) {
        mTripListeners.add(listener);
    }

    public synchronized void unregisterTripListener(Trip.Listener listener) {
        mTripListeners.remove(listener);
    }

    /**
     * @throws IllegalStateException when the client is not connected to a NavApp.
     */
    public void getWaypoints(Trip trip, Trip.WaypointsListListener listener) {
        mClient.checkConnected();
    }

    /**
     * @throws IllegalStateException when the client is not connected to a NavApp.
     */
    public void cancelTrip(Trip trip, Trip.PlanListener listener) {
        mClient.checkConnected();
    }
}
