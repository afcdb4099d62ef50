// Stand-in for com.here.android.mpa.search.ReverseGeocodeRequest of the HERE Android SDK 3.x (not served by any registry).
package com.here.android.mpa.search;

import android.os.Handler;
import android.os.Looper;

import com.here.android.mpa.common.GeoCoordinate;

import stubs.services.Gazetteer;

/**
 * Asks for the address at a point: the nearest place of the Google web services stand-in's
 * gazetteer (stubs.services.Gazetteer), as "name, address", given on the main thread; no address
 * when it knows none, NETWORK_COMMUNICATION when it cannot be read.
 */
public class ReverseGeocodeRequest {
    private final GeoCoordinate mLocation;

    public ReverseGeocodeRequest(GeoCoordinate location) {
        mLocation = location;
    }

    public ErrorCode execute(final ResultListener<Address> listener) {
        Address found = null;
        ErrorCode error = ErrorCode.NONE;
        try {
            String[] p = Gazetteer.nearest(Gazetteer.places(null), mLocation.getLatitude(), mLocation.getLongitude());
            found = p == null ? null : new Address(p[0] + ", " + p[1]);
        } catch (Exception e) {
            error = ErrorCode.NETWORK_COMMUNICATION;
        }
        final Address address = found;
        final ErrorCode result = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCompleted(address, result);
            }
        });
        return ErrorCode.NONE;
    }
}
