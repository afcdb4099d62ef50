// Stand-in for com.google.android.libraries.places.api.net.FetchPlaceResponse of the Google Places SDK for Android (places, not served by any registry).
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;

/**
 * The place a FetchPlaceRequest found.
 */
public final class FetchPlaceResponse {
    private final Place mPlace;

    private FetchPlaceResponse(Place place) {
        mPlace = place;
    }

    public static FetchPlaceResponse newInstance(Place place) {
        return new FetchPlaceResponse(place);
    }

    public Place getPlace() {
        return mPlace;
    }
}
