/*
 * Calls the Places autocomplete endpoint synchronously for addresses in English. It builds the
 * query map from the input and the key. If the input can't be encoded, it returns an empty
 * AutocompleteResponse.
 */
package com.rest.client.google;

import android.util.Log;

import com.model.google.places.AutocompleteResponse;
import com.rest.client.GoogleApiService;
import com.rest.client.Resource;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class ResourceAutocomplete extends Resource {
    private static final String TAG = ResourceAutocomplete.class.getSimpleName();
    private GoogleApiService googleApiService;

    public ResourceAutocomplete(GoogleApiService googleApiService) {
        this.googleApiService = googleApiService;
    }

    public AutocompleteResponse placesAutocomplete(String input, String GOOGLE_API_KEY) {
        try {
            Map<String, String> options = new HashMap<String, String>();
            options.put("key", GOOGLE_API_KEY);
            // This step is required because the service declares encodeValues = false; without it,
            // spaces or '&' in the input would break the query string.
            options.put("input", URLEncoder.encode(input, "utf8"));
            options.put("types", "geocode");
            options.put("language", "en");

            return googleApiService.placesAutocomplete(options);
        } catch (IOException e) {
            Log.e(TAG, "Error connecting to Places API", e);
        }

        return new AutocompleteResponse();
    }


}
