// Part of the stand-in for the Google Places SDK for Android (places, not served by any registry): the client behind Places.createClient.
package com.google.android.libraries.places.api;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.List;

import stubs.services.Gazetteer;

/**
 * Answers from the gazetteer's places, read at each request. The tasks it returns are already
 * complete; a gazetteer that cannot be read fails them.
 */
final class LocalPlacesClient implements PlacesClient {
    /** At most this many suggestions, as the service gives. */
    private static final int MAX_PREDICTIONS = 5;

    /**
     * An unknown id fails with an ApiException whose message is NOT_FOUND.
     */
    @Override
    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        try {
            for (String[] p : Gazetteer.places(null)) {
                if (Gazetteer.id(p).equals(request.getPlaceId())) {
                    List<Place.Field> fields = request.getPlaceFields();
                    Place found = Place.builder()
                            .setId(fields.contains(Place.Field.ID) ? Gazetteer.id(p) : null)
                            .setName(fields.contains(Place.Field.NAME) ? p[0] : null)
                            .setAddress(fields.contains(Place.Field.ADDRESS) ? p[1] : null)
                            .setLatLng(fields.contains(Place.Field.LAT_LNG) ? latLng(p) : null)
                            .build();
                    return Tasks.forResult(FetchPlaceResponse.newInstance(found));
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "NOT_FOUND")));
    }

    /**
     * The gazetteer's matches, those inside the bias box first; otherwise its order is kept.
     */
    @Override
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        String query = request.getQuery() == null ? "" : request.getQuery().trim();
        List<AutocompletePrediction> inside = new ArrayList<AutocompletePrediction>();
        List<AutocompletePrediction> outside = new ArrayList<AutocompletePrediction>();
        try {
            for (String[] p : Gazetteer.find(Gazetteer.places(null), query)) {
                AutocompletePrediction prediction = AutocompletePrediction.builder(Gazetteer.id(p))
                        .setPrimaryText(p[0])
                        .setSecondaryText(p[1])
                        .setFullText(p[0] + ", " + p[1])
                        .setMatchedQuery(query)
                        .build();
                if (request.getLocationBias() instanceof RectangularBounds
                        && contains((RectangularBounds) request.getLocationBias(), latLng(p))) {
                    inside.add(prediction);
                } else {
                    outside.add(prediction);
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        inside.addAll(outside);
        List<AutocompletePrediction> best = new ArrayList<AutocompletePrediction>(
                inside.subList(0, Math.min(MAX_PREDICTIONS, inside.size())));
        return Tasks.forResult(FindAutocompletePredictionsResponse.newInstance(best));
    }

    private static LatLng latLng(String[] p) {
        double[] at = Gazetteer.point(p);
        return new LatLng(at[0], at[1]);
    }

    private static boolean contains(RectangularBounds box, LatLng p) {
        if (p == null || p.latitude < box.getSouthwest().latitude || p.latitude > box.getNortheast().latitude) {
            return false;
        }
        double west = box.getSouthwest().longitude;
        double east = box.getNortheast().longitude;
        return west <= east ? (west <= p.longitude && p.longitude <= east) : (west <= p.longitude || p.longitude <= east);
    }
}
