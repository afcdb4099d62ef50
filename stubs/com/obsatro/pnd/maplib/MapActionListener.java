// Stand-in for the interface com.obsatro.pnd.maplib.MapActionListener of the TomTom MapLib SDK.
package com.obsatro.pnd.maplib;

import com.obsatro.pnd.maplib.MapListener.TouchType;

/**
 * The gestures a map view passes on to its renderer, in view pixels.
 */
interface MapActionListener {
    void startTranslation(int x, int y);

    void endTranslation();

    void onDrag(int startX, int startY, int endX, int endY);

    void onPinch(int x, int y, float scale);

    void onTap(int x, int y);

    void onDoubleTap(int x, int y);

    void onLongPress(int x, int y);

    void onLongPressReleased(int x, int y);

    void handleMarkerTouch(int x, int y, TouchType touchType);

    boolean handleRenderableTouch(int x, int y, TouchType touchType);
}
