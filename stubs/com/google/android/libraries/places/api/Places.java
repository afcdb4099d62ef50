// Stand-in for com.google.android.libraries.places.api.Places of the Google Places SDK for Android (places, not served by any registry).
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

/**
 * Entry point of the Places SDK. There is no Places service here: the clients answer from the
 * places of the Google web services stand-in's gazetteer (stubs.services.Gazetteer).
 */
public final class Places {
    private static String sApiKey;

    private Places() {
    }

    /**
     * Must come before createClient. The key is kept but checked by nobody, as there is no
     * server to check it.
     */
    public static void initialize(Context context, String apiKey) {
        sApiKey = apiKey;
    }

    public static PlacesClient createClient(Context context) {
        if (sApiKey == null) {
            throw new IllegalStateException("Places must be initialized first.");
        }
        return new LocalPlacesClient();
    }
}
