// Stand-in for com.google.android.gms.maps.OnMapReadyCallback of Google Maps for Android (play-services-maps, not served by any registry).
package com.google.android.gms.maps;

/**
 * Receives the map from MapView.getMapAsync, on the main thread.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
