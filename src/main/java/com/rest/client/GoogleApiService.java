/*
 * Declares the Google Maps web requests as a Retrofit interface, so that the client returns a
 * proxy that builds each GET request from these annotations.
 */
package com.rest.client;

import com.model.google.directions.Directions;
import com.model.google.places.AutocompleteResponse;
import com.model.google.places.DetailsResponse;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;
import retrofit.http.QueryMap;

public interface GoogleApiService {

    /**
     * encodeValues = false sends the map values as given, so callers must URL-encode them first.
     */
    @GET("/place/autocomplete/json")
    AutocompleteResponse placesAutocomplete(@QueryMap(encodeValues = false) Map<String, String> options);

    @GET("/place/details/json")
    void placesDetails(@QueryMap Map<String, String> options, Callback<DetailsResponse> callback);

    @GET("/directions/json")
    Directions directions(@Query("origin") String origin, @Query("destination") String destination, @Query("sensor") String sensor);

}
