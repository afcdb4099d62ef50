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
import java.util.Locale;

/**
 * Answers from the list Places holds. The tasks it returns are already complete.
 */
final class LocalPlacesClient implements PlacesClient {
    /** At most this many suggestions, as the service gives. */
    private static final int MAX_PREDICTIONS = 5;

    private final List<Place> mPlaces;

    LocalPlacesClient(List<Place> places) {
        mPlaces = places;
    }

    /**
     * An unknown id fails with an ApiException whose message is NOT_FOUND.
     */
    @Override
    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        for (Place p : snapshot()) {
            if (p.getId() != null && p.getId().equals(request.getPlaceId())) {
                List<Place.Field> fields = request.getPlaceFields();
                Place found = Place.builder()
                        .setId(fields.contains(Place.Field.ID) ? p.getId() : null)
                        .setName(fields.contains(Place.Field.NAME) ? p.getName() : null)
                        .setAddress(fields.contains(Place.Field.ADDRESS) ? p.getAddress() : null)
                        .setLatLng(fields.contains(Place.Field.LAT_LNG) ? p.getLatLng() : null)
                        .build();
                return Tasks.forResult(FetchPlaceResponse.newInstance(found));
            }
        }
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "NOT_FOUND")));
    }

    /**
     * A place matches when every word of the query starts a word of its name or address, in any
     * case. Matches inside the bias box come first; otherwise the list's order is kept.
     */
    @Override
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        String query = request.getQuery() == null ? "" : request.getQuery().trim();
        List<AutocompletePrediction> inside = new ArrayList<AutocompletePrediction>();
        List<AutocompletePrediction> outside = new ArrayList<AutocompletePrediction>();
        if (query.length() > 0) {
            String[] wanted = words(query);
            for (Place p : snapshot()) {
                String name = p.getName() == null ? "" : p.getName();
                String address = p.getAddress() == null ? "" : p.getAddress();
                if (!matches(wanted, words(name + " " + address))) {
                    continue;
                }
                AutocompletePrediction prediction = AutocompletePrediction.builder(p.getId())
                        .setPrimaryText(name)
                        .setSecondaryText(address)
                        .setFullText(address.length() > 0 ? name + ", " + address : name)
                        .setMatchedQuery(query)
                        .build();
                if (request.getLocationBias() instanceof RectangularBounds
                        && contains((RectangularBounds) request.getLocationBias(), p.getLatLng())) {
                    inside.add(prediction);
                } else {
                    outside.add(prediction);
                }
            }
        }
        inside.addAll(outside);
        List<AutocompletePrediction> best = new ArrayList<AutocompletePrediction>(
                inside.subList(0, Math.min(MAX_PREDICTIONS, inside.size())));
        return Tasks.forResult(FindAutocompletePredictionsResponse.newInstance(best));
    }

    private List<Place> snapshot() {
        synchronized (mPlaces) {
            return new ArrayList<Place>(mPlaces);
        }
    }

    private static String[] words(String text) {
        return text.toLowerCase(Locale.ROOT).trim().split("[\\s,]+");
    }

    private static boolean matches(String[] wanted, String[] have) {
        for (String w : wanted) {
            boolean found = false;
            for (String h : have) {
                if (h.startsWith(w)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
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
