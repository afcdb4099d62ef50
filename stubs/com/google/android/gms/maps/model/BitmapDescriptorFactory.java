// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory of Google Maps for Android (play-services-maps, not served by any registry).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Makes marker images from a drawable resource, an image file or a bitmap.
 */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, null, null);
    }

    public static BitmapDescriptor fromPath(String absolutePath) {
        return new BitmapDescriptor(0, absolutePath, null);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(0, null, image);
    }
}
