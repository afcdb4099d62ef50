// Stand-in for com.obsatro.mapviewer2.mapviewer.TiMapViewer2WorldCoordinates of the native MapViewer2 library (SWIG wrapper; libMapViewer2.so and the NavKit it connects to are not available).
package com.obsatro.mapviewer2.mapviewer;

/**
 * A WGS84 position in micro-degrees.
 */
public class TiMapViewer2WorldCoordinates {
    private int mLatitudeMicroDegrees;
    private int mLongitudeMicroDegrees;

    public TiMapViewer2WorldCoordinates() {
    }

    public int getLatitudeMicroDegrees() {
        return mLatitudeMicroDegrees;
    }

    public void setLatitudeMicroDegrees(int latitudeMicroDegrees) {
        mLatitudeMicroDegrees = latitudeMicroDegrees;
    }

    public int getLongitudeMicroDegrees() {
        return mLongitudeMicroDegrees;
    }

    public void setLongitudeMicroDegrees(int longitudeMicroDegrees) {
        mLongitudeMicroDegrees = longitudeMicroDegrees;
    }

    /** Frees the native object; here there is none. */
    public void delete() {
        mLatitudeMicroDegrees = 0;
        mLongitudeMicroDegrees = 0;
    }
}
