// Stand-in for com.obsatro.pnd.maplib.LocationConverter of the TomTom MapLib SDK.
package com.obsatro.pnd.maplib;

import android.location.Location;

/**
 * Converts between view pixels and locations for one map.
 */
public abstract class LocationConverter {

    /** Provider name of the locations made here. */
    private static final String PROVIDER = "TomTom";

    public LocationConverter() {
    }

    public static Location toLocation(double latitude, double longitude) {
        final Location location = new Location(PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /** The location shown at the view pixel. */
    public abstract Location toLocation(int x, int y);

    /** The view pixel showing the location. */
    public abstract android.graphics.Point fromLocation(Location location);
}
