/*
 * Builds one Retrofit client for the Google Maps web services and offers three calls: place
 * autocomplete, place details and directions. Each call wraps the shared GoogleApiService proxy in
 * a new Resource helper. Place requests get their API key from drivelinq; directions requests take
 * no key.
 */
package com.rest.client;

import android.content.Context;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.model.google.directions.Directions;
import com.model.google.places.AutocompleteResponse;
import com.rest.client.google.ResourceAutocomplete;
import com.rest.client.google.ResourceDetails;
import com.rest.client.google.ResourceDirections;

import mkc.drivelinq.drivelinq;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class GoogleApiServiceAdapter {
    private GoogleApiService googleApiService;
    private Gson gson;


    public GoogleApiServiceAdapter(int endpointRId) {
        // Maps snake_case JSON names to camelCase fields, for example place_id to placeId, and
        // reads dates in the given literal-Z pattern.
        gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'")
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        // The endpoint is the "GoogleMapsURL" setting, else a string resource, so drivelinq must
        // have its context set before this constructor runs.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.HEADERS)
                .setEndpoint(drivelinq.getContext().getSharedPreferences(drivelinq.getContext().getPackageName(), Context.MODE_PRIVATE)
                        .getString("GoogleMapsURL", drivelinq.getContext().getResources().getString(endpointRId)))
                .setConverter(new GsonConverter(gson)).build();

        // The proxy is created once here and shared by every call below.
        googleApiService = restAdapter.create(GoogleApiService.class);
    }

    /**
     * Runs the HTTP request on the calling thread and blocks until the parsed response returns.
     */
    public AutocompleteResponse placesAutocomplete(String input) {
        return new ResourceAutocomplete(googleApiService).placesAutocomplete(input, drivelinq.getGoogleServerApiKey());
    }

    /**
     * Returns at once; the result or an empty response reaches detailsCallback later, through
     * Retrofit's callback.
     */
    public void placesDetails(String placeId, ResourceDetails.PlacesDetailsCallback detailsCallback) {
        new ResourceDetails(googleApiService).placesDetails(placeId, drivelinq.getGoogleServerApiKey(), detailsCallback);
    }

    /**
     * sensor is passed through as a query value; no API key is added to this request.
     */
    public Directions directions(String origin, String destination, String sensor) {
        return new ResourceDirections(googleApiService).directions(origin, destination, sensor);
    }

}
