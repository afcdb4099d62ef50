// Stand-in for com.obsatro.pnd.maplib.PolygonBuilder of the TomTom MapLib SDK.
package com.obsatro.pnd.maplib;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the points and looks of a Polygon. A new builder makes a visible, selectable polygon
 * with a one-pixel black border and no fill.
 */
public class PolygonBuilder {
    private final List<GeoPoint> mPoints = new ArrayList<GeoPoint>();
    private int mBorderColor = 0xFF000000;
    private float mBorderWidth = 1.0f;
    private int mFillColor = 0x00000000;
    private int mZIndex;
    private final boolean mVisible = true;
    private final boolean mSelectable = true;

    public PolygonBuilder() {
    }

    public PolygonBuilder borderColor(int color) {
        mBorderColor = color;
        return this;
    }

    public PolygonBuilder fillColor(int color) {
        mFillColor = color;
        return this;
    }

    public PolygonBuilder borderWidth(float width) {
        mBorderWidth = width;
        return this;
    }

    public PolygonBuilder zIndex(int zIndex) {
        mZIndex = zIndex;
        return this;
    }

    /** Adds the next corner of the polygon. */
    public PolygonBuilder add(double latitude, double longitude) {
        mPoints.add(new GeoPoint(latitude, longitude));
        return this;
    }

    /**
     * @throws IllegalStateException when fewer than three points were added.
     */
    public Polygon build() {
        if (mPoints.size() < 3) {
            throw new IllegalStateException("A polygon needs at least 3 points, got " + mPoints.size());
        }
        return new Polygon(this);
    }

    List<GeoPoint> getPoints() {
        return new ArrayList<GeoPoint>(mPoints);
    }

    int getBorderColor() {
        return mBorderColor;
    }

    float getBorderWidth() {
        return mBorderWidth;
    }

    int getFillColor() {
        return mFillColor;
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

    /** Polygons built here are filled with a colour, never with a texture. */
    boolean isTextureMode() {
        return false;
    }

    Context getContext() {
        return null;
    }

    int getTextureId() {
        return 0;
    }

    int getTextureAlpha() {
        return 0;
    }
}
