// Stand-in for com.obsatro.mapviewer2.mapviewer.TiMapViewer2ViewportCoordinatesCheckedResult of the native MapViewer2 library (SWIG wrapper; libMapViewer2.so and the NavKit it connects to are not available).
package com.obsatro.mapviewer2.mapviewer;

/**
 * Viewport coordinates with whether the conversion that made them succeeded.
 */
public class TiMapViewer2ViewportCoordinatesCheckedResult extends TiMapViewer2ViewportCoordinates {
    private final boolean mValid;

    TiMapViewer2ViewportCoordinatesCheckedResult(int x, int y, boolean valid) {
        super(x, y);
        mValid = valid;
    }

    @Override
    public String toString() {
        return "viewport " + getX() + "," + getY() + (mValid ? "" : " (invalid)");
    }
}
