// Stand-in for com.here.android.mpa.search.ReverseGeocodeRequest of the HERE Android SDK 3.x (not served by any registry).
package com.here.android.mpa.search;

import android.os.Handler;
import android.os.Looper;

import com.here.android.mpa.common.GeoCoordinate;

/**
 * Asks for the address at a point. There is neither search service nor offline data here, so the
 * listener always gets no address and NETWORK_COMMUNICATION; the request itself is accepted.
 */
public class ReverseGeocodeRequest {
    private final GeoCoordinate mLocation;

    public ReverseGeocodeRequest(GeoCoordinate location) {
        mLocation = location;
    }

    public ErrorCode execute(final ResultListener<Address> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCompleted(null, ErrorCode.NETWORK_COMMUNICATION);
            }
        });
        return ErrorCode.NONE;
    }
}
