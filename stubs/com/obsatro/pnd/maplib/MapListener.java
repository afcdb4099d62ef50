// Stand-in for the interface com.obsatro.pnd.maplib.MapListener of the TomTom MapLib SDK.
package com.obsatro.pnd.maplib;

/**
 * Told about touches on the map, its markers and its renderables.
 */
public interface MapListener {

    /** The kind of touch. */
    enum TouchType {
        SINGLE_TAP,
        LONG_PRESS_BEGIN,
        LONG_PRESS_END
    }

    void onMarkerSelected(Marker marker, TouchType touchType);

    void onRenderableSelected(Renderable renderable, int x, int y, TouchType touchType);

    void onMapTouched(int x, int y, TouchType touchType);

    void onDrag(int startX, int startY, int endX, int endY);
}
