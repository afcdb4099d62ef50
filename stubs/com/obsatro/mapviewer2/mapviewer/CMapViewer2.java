// Stand-in for com.obsatro.mapviewer2.mapviewer.CMapViewer2 of the native MapViewer2 library (SWIG wrapper; libMapViewer2.so and the NavKit it connects to are not available); the tree only passes it to callbacks.
package com.obsatro.mapviewer2.mapviewer;

/**
 * The native map viewer a MapViewer2Wrapper drives.
 */
public class CMapViewer2 {
    public CMapViewer2() {
    }
}
