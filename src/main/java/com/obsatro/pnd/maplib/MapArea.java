package com.obsatro.pnd.maplib;

import com.obsatro.navkit.map.CoordinateRegion;

/**
 * Class to define an area on the map. A MapArea is defined by a rectangle with a top left
 * and a bottom right corner.
 */
public class MapArea {

    /** The top-left corner point. */
    private final GeoPoint mTopLeftPoint;

    /** The bottom-right corner point. */
    private final GeoPoint mBottomRightPoint;

    /**
     * Construct a map area using a top-left and bottom-right point.
     * @param topLeftPoint the GeoPoint containing the latitude and longitude representing the position of the top-left corner.
     * @param bottomRightPoint the GeoPoint containing the latitude and longitude representing the position of the bottom-right corner.
     */
    private MapArea(final GeoPoint topLeftPoint, final GeoPoint bottomRightPoint) {
        mTopLeftPoint = topLeftPoint;
        mBottomRightPoint = bottomRightPoint;
    }

    /**
     * Construct a map area from a {@link CoordinateRegion}.
     *
     * @param region The coordinate representation of the area to use.
     */
    MapArea(final CoordinateRegion region) {
        // A region is given by its north-east and south-west corners. Top-left takes the north
        // latitude and the west longitude; bottom-right takes the south latitude and the east
        // longitude.
        this(new GeoPoint(region.getNorthEast().getLatitude(), region.getSouthWest().getLongitude()), new GeoPoint(region.getSouthWest().getLatitude(), region.getNorthEast().getLongitude()));
    }

    /**
     * Construct a map area using the the latitude and longitude of two corner points.
     * @param topLeftLatitude the top-left latitude of the map area.
     * @param topLeftLongitude the top-left longitude of the map area.
     * @param bottomRightLatitude the bottom-right latitude of the map area.
     * @param bottomRightLongitude the bottom-right longitude of the map area.
     */
    public MapArea(final double topLeftLatitude, final double topLeftLongitude, final double bottomRightLatitude, final double bottomRightLongitude) {
        // Corner order is not checked, and the values are stored as given.
        mTopLeftPoint = new GeoPoint(topLeftLatitude, topLeftLongitude);
        mBottomRightPoint = new GeoPoint(bottomRightLatitude, bottomRightLongitude);
    }

    /**
     * Get the top-left corner as a GeoPoint.
     * @return the GeoPoint containing the latitude and longitude of the top-left corner.
     */
    public GeoPoint getTopLeftPoint() {
        return mTopLeftPoint;
    }

    /**
     * Get the bottom-right corner as a GeoPoint.
     * @return the GeoPoint containing the latitude and longitude of the bottom-right corner.
     */
    public GeoPoint getBottomRightPoint() {
        return mBottomRightPoint;
    }

    @Override
    public String toString() {
        return "(" + mTopLeftPoint + "); (" + mBottomRightPoint + ")";
    }

    @Override
    public boolean equals(final Object other) {
        if (other == null) {
            return false;
        }

        if (!(other instanceof MapArea)) {
            return false;
        }

        MapArea otherCasted = (MapArea) other;
        // Corners are compared by role, so swapping top-left and bottom-right gives an unequal
        // area.
        return mTopLeftPoint.equals(otherCasted.mTopLeftPoint) && mBottomRightPoint.equals(otherCasted.mBottomRightPoint);
    }

    @Override
    public int hashCode() {
        // Both corner hashes are added with the same weight, so the hash ignores corner order.
        // Equal areas still get equal hashes.
        int result = 17;
        result += 31 * mTopLeftPoint.hashCode();
        result += 31 * mBottomRightPoint.hashCode();

        return result;
    }
}
