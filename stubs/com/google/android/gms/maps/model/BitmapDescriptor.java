// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of Google Maps for Android (play-services-maps, not served by any registry).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker image, kept as where it comes from: a resource id, a file path or a bitmap. As in the
 * SDK, nothing is read until the image is drawn, and the stand-in map draws no markers.
 */
public final class BitmapDescriptor {
    private final int mResourceId;
    private final String mPath;
    private final Bitmap mBitmap;

    BitmapDescriptor(int resourceId, String path, Bitmap bitmap) {
        mResourceId = resourceId;
        mPath = path;
        mBitmap = bitmap;
    }
}
