// Stand-in for com.obsatro.navapp.Trip of the TomTom NavApp SDK (IPC client of the NavApp); trips are planned in the NavApp (stubs.navapp.NavApp).
package com.obsatro.navapp;

import java.util.List;

/**
 * A trip planned in the NavApp.
 */
public interface Trip {

    /** The outcome of a planning request. */
    enum PlanResult {
        PLAN_OK, PLAN_FAILED
    }

    /** Why a request about a trip failed. */
    enum RequestError {
        INVALID_TRIP
    }

    /** Told which trip is active, or null when none is. */
    interface Listener {
        void onTripActive(Trip trip);
    }

    interface PlanListener {
        void onTripPlanResult(Trip trip, PlanResult planResult);
    }

    interface WaypointsListListener {
        void onWaypointsResult(Trip trip, List<Routeable> waypoints);

        void onError(RequestError errorCode);
    }

    Routeable getDestination();
}
