package com.model.google.directions;

import java.util.List;

/**
 * The Directions answer of Google's web service, as GoogleApiService returns it. gson fills it
 * from the JSON reply (snake_case names to camelCase fields).
 */
public class Directions {
    public String status;
    public List<Route> routes;

    /** One route; only its overview line is read. */
    public static class Route {
        public OverviewPolyline overviewPolyline;
    }

    /** The route's whole line as an encoded polyline. */
    public static class OverviewPolyline {
        public String points;
    }
}
