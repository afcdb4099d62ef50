// Stand-in for com.here.android.mpa.common.GeoCoordinate of the HERE Android SDK 3.x (not served by any registry).
package com.here.android.mpa.common;

/**
 * A point in degrees.
 */
public class GeoCoordinate {
    private final double mLatitude;
    private final double mLongitude;

    public GeoCoordinate(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }
}
