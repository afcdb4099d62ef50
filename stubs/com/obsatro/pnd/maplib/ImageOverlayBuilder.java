// Stand-in for com.obsatro.pnd.maplib.ImageOverlayBuilder of the TomTom MapLib SDK; the tree reads its values (ImageOverlay) but sets none, so only the getters are here.
package com.obsatro.pnd.maplib;

import android.content.Context;

/**
 * The corners, image and looks of an ImageOverlay. Nothing sets the corners, so ImageOverlay
 * rejects a builder from here as missing its anchor points.
 */
public class ImageOverlayBuilder {
    private final GeoPoint mNorthWest = null;
    private final GeoPoint mSouthEast = null;
    private final Context mContext = null;
    private final int mResourceId = 0;
    private final int mAlpha = 255;
    private final int mZIndex = 0;
    private final boolean mVisible = true;
    private final boolean mSelectable = true;

    GeoPoint getNorthWest() {
        return mNorthWest;
    }

    GeoPoint getSouthEast() {
        return mSouthEast;
    }

    Context getContext() {
        return mContext;
    }

    int getResourceId() {
        return mResourceId;
    }

    int getAlpha() {
        return mAlpha;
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
