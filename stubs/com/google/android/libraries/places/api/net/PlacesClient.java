// Stand-in for com.google.android.libraries.places.api.net.PlacesClient of the Google Places SDK for Android (places, not served by any registry).
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;

/**
 * Answers place requests; Places.createClient makes one.
 */
public interface PlacesClient {
    Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request);

    Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request);
}
