// Stand-in for com.obsatro.mapviewer2.mapviewer.TiMapViewer2AnimationMode of the native MapViewer2 library (SWIG wrapper; libMapViewer2.so and the NavKit it connects to are not available).
package com.obsatro.mapviewer2.mapviewer;

/**
 * How fast the camera moves to a new position.
 */
public enum TiMapViewer2AnimationMode {
    EiMapViewer2AnimationInstantaneous,
    EiMapViewer2AnimationFast
}
