// Stand-in for com.here.android.mpa.mapping.MapMarker of the HERE Android SDK 3.x (not served by any registry).
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;

/**
 * A marker: a point, an image and a title.
 */
public class MapMarker extends MapObject {
    private GeoCoordinate mCoordinate;
    private final Image mIcon;
    private String mTitle;

    public MapMarker(GeoCoordinate coordinate, Image icon) {
        mCoordinate = coordinate;
        mIcon = icon;
    }

    public GeoCoordinate getCoordinate() {
        return mCoordinate;
    }

    public MapMarker setCoordinate(GeoCoordinate coordinate) {
        mCoordinate = coordinate;
        return this;
    }

    public String getTitle() {
        return mTitle;
    }

    public MapMarker setTitle(String title) {
        mTitle = title;
        return this;
    }
}
