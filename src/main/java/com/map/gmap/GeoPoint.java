package com.map.gmap;

/**
 * A position in whole micro-degrees, e.g. latitude 51.5 is 51500000.
 */
public class GeoPoint {
    public final int LatitudeE6;
    public final int LongitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        LatitudeE6 = latitudeE6;
        LongitudeE6 = longitudeE6;
    }
}
