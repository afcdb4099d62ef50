// Stand-in for com.obsatro.mapviewer2.mapviewer.TiMapViewer2SurfaceCoordinates of the native MapViewer2 library (SWIG wrapper; libMapViewer2.so and the NavKit it connects to are not available).
package com.obsatro.mapviewer2.mapviewer;

/**
 * A pixel position on the drawing surface.
 */
public class TiMapViewer2SurfaceCoordinates {
    private int mSurfaceX;
    private int mSurfaceY;

    public TiMapViewer2SurfaceCoordinates(int surfaceX, int surfaceY) {
        mSurfaceX = surfaceX;
        mSurfaceY = surfaceY;
    }

    public int getSurfaceX() {
        return mSurfaceX;
    }

    public int getSurfaceY() {
        return mSurfaceY;
    }

    /** Frees the native object; here there is none. */
    public void delete() {
        mSurfaceX = 0;
        mSurfaceY = 0;
    }
}
