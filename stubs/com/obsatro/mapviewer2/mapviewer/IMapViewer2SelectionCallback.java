// Stand-in for com.obsatro.mapviewer2.mapviewer.IMapViewer2SelectionCallback of the native MapViewer2 library (SWIG wrapper; libMapViewer2.so and the NavKit it connects to are not available).
package com.obsatro.mapviewer2.mapviewer;

/**
 * Receives the elements found by a selection.
 */
public interface IMapViewer2SelectionCallback {
    /** Returns whether more elements are wanted. */
    boolean OnMapViewer2ElementSelected(CMapViewer2 mapViewer, boolean selectionFlag, TiMapViewer2SelectedElement element);
}
