// Stand-in for com.obsatro.mapviewer2.mapviewer.TiMapViewer2ViewportCoordinates of the native MapViewer2 library (SWIG wrapper; libMapViewer2.so and the NavKit it connects to are not available).
package com.obsatro.mapviewer2.mapviewer;

/**
 * A position in the viewport, whose int range spans the view from edge to edge; 0,0 is the
 * centre.
 */
public class TiMapViewer2ViewportCoordinates {
    private int mX;
    private int mY;

    public TiMapViewer2ViewportCoordinates(int x, int y) {
        mX = x;
        mY = y;
    }

    int getX() {
        return mX;
    }

    int getY() {
        return mY;
    }

    /** Frees the native object; here there is none. */
    public void delete() {
        mX = 0;
        mY = 0;
    }
}
