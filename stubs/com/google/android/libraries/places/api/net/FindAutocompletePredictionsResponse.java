// Stand-in for com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse of the Google Places SDK for Android (places, not served by any registry).
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompletePrediction;

import java.util.List;

/**
 * The suggestions for a FindAutocompletePredictionsRequest, best first.
 */
public final class FindAutocompletePredictionsResponse {
    private final List<AutocompletePrediction> mPredictions;

    private FindAutocompletePredictionsResponse(List<AutocompletePrediction> predictions) {
        mPredictions = predictions;
    }

    public static FindAutocompletePredictionsResponse newInstance(List<AutocompletePrediction> predictions) {
        return new FindAutocompletePredictionsResponse(predictions);
    }

    public List<AutocompletePrediction> getAutocompletePredictions() {
        return mPredictions;
    }
}
