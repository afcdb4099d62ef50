// Stand-in for com.here.android.mpa.mapping.OnScreenCaptureListener of the HERE Android SDK 3.x (not served by any registry).
package com.here.android.mpa.mapping;

import android.graphics.Bitmap;

/**
 * Receives a picture of the map view.
 */
public interface OnScreenCaptureListener {
    void onScreenCaptured(Bitmap bitmap);
}
