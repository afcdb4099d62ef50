// Stand-in for com.obsatro.mapviewer2.mapviewer.IMapViewer2ConnectionObserver of the native MapViewer2 library (SWIG wrapper; libMapViewer2.so and the NavKit it connects to are not available).
package com.obsatro.mapviewer2.mapviewer;

/**
 * Told when the viewer connects to NavKit and when the connection is lost.
 */
public interface IMapViewer2ConnectionObserver {
    void OnMapViewer2ConnectedToNavKit(CMapViewer2 mapViewer);

    void OnMapViewer2ConnectionToNavKitLost(CMapViewer2 mapViewer);
}
