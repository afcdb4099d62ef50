/*
 * Looks up a place by its id through the asynchronous Places details endpoint. The result goes to
 * a PlacesDetailsCallback. Success passes on the parsed DetailsResponse. Failure is logged and the
 * callback still fires once, with an empty response, so callers never see a RetrofitError.
 */
package com.rest.client.google;

import android.util.Log;

import com.model.google.places.DetailsResponse;
import com.rest.client.GoogleApiService;
import com.rest.client.Resource;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ResourceDetails extends Resource {
    private static final String TAG = ResourceDetails.class.getSimpleName();
    private GoogleApiService googleApiService;

    public ResourceDetails(GoogleApiService googleApiService) {
        this.googleApiService = googleApiService;
    }

    /**
     * Returns before the request completes, and callback must be non-null because both outcomes
     * call it.
     */
    public void placesDetails(String placeId, String GOOGLE_API_KEY, final PlacesDetailsCallback callback) {
        Map<String, String> options = new HashMap<String, String>();
        options.put("key", GOOGLE_API_KEY);
        options.put("placeid", placeId);

        // The anonymous Callback adapts Retrofit's two-method callback to the single-method
        // PlacesDetailsCallback.
        googleApiService.placesDetails(options, new Callback<DetailsResponse>() {
            @Override
            public void success(DetailsResponse response, Response response2) {
                callback.detailsCallback(response);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // On failure the callback gets an empty response.
                Log.e(TAG, "Google place details retrofitError", retrofitError);
                callback.detailsCallback(new DetailsResponse());
            }
        });


    }

    /**
     * Callers that need to tell failure apart from a result must inspect the response fields.
     */
    public interface PlacesDetailsCallback {
        void detailsCallback(DetailsResponse detailsResponse);
    }

}
