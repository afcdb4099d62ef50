// Stand-in for com.obsatro.pnd.maplib.MapUtils of the TomTom MapLib SDK.
package com.obsatro.pnd.maplib;

import android.location.Location;

/**
 * Location checks.
 */
public final class MapUtils {
    private MapUtils() {
    }

    /** A location is valid when present and inside -90..90 latitude and -180..180 longitude. */
    public static boolean isValidLocation(Location location) {
        return location != null && isValidLocation(location.getLatitude(), location.getLongitude());
    }

    public static boolean isValidLocation(double latitude, double longitude) {
        return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180;
    }
}
