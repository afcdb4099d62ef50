// Stand-in for com.obsatro.navapp.Trip of the TomTom NavApp SDK (IPC client of the NavApp); trips only come from a NavApp, which the stand-in never reaches, so the result enums name no values.
package com.obsatro.navapp;

import java.util.List;

/**
 * A trip planned in the NavApp.
 */
public interface Trip {

    /** The outcome of a planning request. */
    enum PlanResult {
    }

    /** Why a request about a trip failed. */
    enum RequestError {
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
