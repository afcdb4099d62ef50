// Stand-in for com.here.android.mpa.mapping.MapView of the HERE Android SDK 3.x (not served by any registry).
package com.here.android.mpa.mapping;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A plain FrameLayout that shows a Map; the host forwards onResume and onPause.
 */
public class MapView extends FrameLayout {
    private Map mMap;
    private boolean mResumed;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMap(Map map) {
        mMap = map;
    }

    public void onResume() {
        mResumed = true;
    }

    public void onPause() {
        mResumed = false;
    }

    /**
     * What it shows, for a look at the screen: shown or hidden, its size and its map.
     */
    @Override
    public String toString() {
        return "HERE map " + (isShown() ? "shown " : "hidden ") + getWidth() + "x" + getHeight() + ", " + (mMap == null ? "no map" : mMap);
    }

    /**
     * Draws the view into a bitmap; null while the view has no size.
     */
    public void getScreenCapture(OnScreenCaptureListener listener) {
        Bitmap bitmap = null;
        if (getWidth() > 0 && getHeight() > 0) {
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            draw(new Canvas(bitmap));
        }
        listener.onScreenCaptured(bitmap);
    }
}
