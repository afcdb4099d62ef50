// Stand-in for com.google.android.libraries.places.api.Places of the Google Places SDK for Android (places, not served by any registry).
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Entry point of the Places SDK. There is no Places service here: the clients answer from a list
 * of places held in memory, which the host gives with the three-argument initialize; without it
 * the list is empty and every search finds nothing.
 */
public final class Places {
    private static final List<Place> sPlaces = Collections.synchronizedList(new ArrayList<Place>());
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

    /**
     * Also replaces the places the clients answer from (stand-in only).
     */
    public static void initialize(Context context, String apiKey, List<Place> places) {
        initialize(context, apiKey);
        synchronized (sPlaces) {
            sPlaces.clear();
            sPlaces.addAll(places);
        }
    }

    public static PlacesClient createClient(Context context) {
        if (sApiKey == null) {
            throw new IllegalStateException("Places must be initialized first.");
        }
        return new LocalPlacesClient(sPlaces);
    }
}
