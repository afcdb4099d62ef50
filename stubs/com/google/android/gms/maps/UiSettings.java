// Stand-in for com.google.android.gms.maps.UiSettings of Google Maps for Android (play-services-maps, not served by any registry).
package com.google.android.gms.maps;

/**
 * The map's controls and gestures, all on at first. The map shows its my-location button only
 * while both the button and the my-location layer are on.
 */
public final class UiSettings {
    private final GoogleMap mMap;
    boolean scrollGestures = true;
    boolean zoomGestures = true;
    boolean tiltGestures = true;
    boolean rotateGestures = true;
    boolean mapToolbar = true;
    boolean zoomControls = true;
    boolean compass = true;
    boolean myLocationButton = true;

    UiSettings(GoogleMap map) {
        mMap = map;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
        zoomGestures = enabled;
        tiltGestures = enabled;
        rotateGestures = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
        mMap.showMyLocationButton();
    }
}
