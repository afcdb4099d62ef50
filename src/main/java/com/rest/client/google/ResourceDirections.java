/*
 * Fetches directions between two places synchronously, passing the arguments straight to the
 * service.
 */
package com.rest.client.google;

import com.model.google.directions.Directions;
import com.rest.client.GoogleApiService;
import com.rest.client.Resource;

public class ResourceDirections extends Resource {
    private GoogleApiService googleApiService;

    public ResourceDirections(GoogleApiService googleApiService) {
        this.googleApiService = googleApiService;
    }

    /**
     * Blocks the calling thread, and a failed request throws Retrofit's unchecked error to the
     * caller.
     */
    public Directions directions(String origin, String destination, String sensor) {
        return googleApiService.directions(origin, destination, sensor);
    }


}
