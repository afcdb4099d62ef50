// Stand-in for com.obsatro.pnd.maplib.PolylineBuilder of the TomTom MapLib SDK; the tree reads its values (Polyline) but sets none, so only the getters are here.
package com.obsatro.pnd.maplib;

import java.util.ArrayList;
import java.util.List;

/**
 * The points and looks of a Polyline: by default no points, a one-pixel black line, visible and
 * selectable.
 */
public class PolylineBuilder {
    private final List<GeoPoint> mPoints = new ArrayList<GeoPoint>();
    private final int mColor = 0xFF000000;
    private final float mWidth = 1.0f;
    private final int mZIndex = 0;
    private final boolean mVisible = true;
    private final boolean mSelectable = true;

    List<GeoPoint> getPoints() {
        return new ArrayList<GeoPoint>(mPoints);
    }

    int getColor() {
        return mColor;
    }

    float getWidth() {
        return mWidth;
    }

    int getZIndex() {
        return mZIndex;
    }

    boolean isVisible() {
        return mVisible;
    }

    boolean isSelectable() {
        return mSelectable;
    }
}
