// Stand-in for com.obsatro.navapp.TripManager of the TomTom NavApp SDK (IPC client of the NavApp); listeners are kept and handed to the NavApp once connected, requests about trips go to the connected NavApp.
package com.obsatro.navapp;

import java.util.LinkedHashSet;
import java.util.Set;

import stubs.navapp.NavApp;

/**
 * Trip requests to the NavApp and the listeners told about the active trip.
 */
public class TripManager {
    private final NavAppClient mClient;
    private NavApp mNavApp;
    private final Set<Trip.Listener> mTripListeners = new LinkedHashSet<Trip.Listener>();

    TripManager(NavAppClient client) {
        mClient = client;
    }

    public synchronized void registerTripListener(Trip.Listener listener) {
        mTripListeners.add(listener);
        if (mNavApp != null) {
            mNavApp.addTripListener(listener);
        }
    }

    public synchronized void unregisterTripListener(Trip.Listener listener) {
        mTripListeners.remove(listener);
        if (mNavApp != null) {
            mNavApp.removeTripListener(listener);
        }
    }

    /** Hands the kept listeners to the NavApp the client connected to, or takes them back (null). */
    synchronized void connected(NavApp navApp) {
        for (Trip.Listener listener : mTripListeners) {
            if (navApp != null) {
                navApp.addTripListener(listener);
            } else if (mNavApp != null) {
                mNavApp.removeTripListener(listener);
            }
        }
        mNavApp = navApp;
    }

    /**
     * @throws IllegalStateException when the client is not connected to a NavApp.
     */
    public void getWaypoints(Trip trip, Trip.WaypointsListListener listener) {
        mClient.checkConnected().waypoints(trip, listener);
    }

    /**
     * @throws IllegalStateException when the client is not connected to a NavApp.
     */
    public void cancelTrip(Trip trip, Trip.PlanListener listener) {
        mClient.checkConnected().cancel(trip, listener);
    }
}
