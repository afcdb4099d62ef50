// Stand-in for com.here.android.mpa.common.GeoBoundingBox of the HERE Android SDK 3.x (not served by any registry).
package com.here.android.mpa.common;

import java.util.List;

/**
 * A latitude/longitude box given by its top-left and bottom-right corners.
 */
public class GeoBoundingBox {
    private final GeoCoordinate mTopLeft;
    private final GeoCoordinate mBottomRight;

    public GeoBoundingBox(GeoCoordinate topLeft, GeoCoordinate bottomRight) {
        mTopLeft = topLeft;
        mBottomRight = bottomRight;
    }

    /**
     * The smallest box holding all the points; null for none.
     */
    public static GeoBoundingBox getBoundingBoxContainingGeoCoordinates(List<GeoCoordinate> points) {
        if (points.isEmpty()) {
            return null;
        }
        double north = -90, south = 90, west = 180, east = -180;
        for (GeoCoordinate p : points) {
            north = Math.max(north, p.getLatitude());
            south = Math.min(south, p.getLatitude());
            west = Math.min(west, p.getLongitude());
            east = Math.max(east, p.getLongitude());
        }
        return new GeoBoundingBox(new GeoCoordinate(north, west), new GeoCoordinate(south, east));
    }

    public GeoCoordinate getCenter() {
        return new GeoCoordinate((mTopLeft.getLatitude() + mBottomRight.getLatitude()) / 2.0,
                (mTopLeft.getLongitude() + mBottomRight.getLongitude()) / 2.0);
    }
}
