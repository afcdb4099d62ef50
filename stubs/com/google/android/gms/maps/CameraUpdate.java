// Stand-in for com.google.android.gms.maps.CameraUpdate of Google Maps for Android (play-services-maps, not served by any registry).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A camera move made by CameraUpdateFactory. The map applies it to its current camera and size.
 */
public final class CameraUpdate {
    interface Move {
        CameraPosition apply(CameraPosition from, int width, int height, float density);
    }

    private final String mDescription;
    private final Move mMove;

    CameraUpdate(String description, Move move) {
        mDescription = description;
        mMove = move;
    }

    CameraPosition apply(CameraPosition from, int width, int height, float density) {
        return mMove.apply(from, width, height, density);
    }

    @Override
    public String toString() {
        return "CameraUpdate{" + mDescription + "}";
    }
}
