// Stand-in for com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest of the Google Places SDK for Android (places, not served by any registry).
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.LocationBias;

/**
 * Asks for the places matching what the user has typed so far, those inside the bias area first.
 */
public final class FindAutocompletePredictionsRequest {
    private final String mQuery;
    private final LocationBias mLocationBias;

    private FindAutocompletePredictionsRequest(Builder b) {
        mQuery = b.query;
        mLocationBias = b.locationBias;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getQuery() {
        return mQuery;
    }

    public LocationBias getLocationBias() {
        return mLocationBias;
    }

    public static final class Builder {
        private String query;
        private LocationBias locationBias;

        public Builder setQuery(String query) {
            this.query = query;
            return this;
        }

        public Builder setLocationBias(LocationBias locationBias) {
            this.locationBias = locationBias;
            return this;
        }

        public FindAutocompletePredictionsRequest build() {
            return new FindAutocompletePredictionsRequest(this);
        }
    }
}
