// Stand-in for com.obsatro.mapviewer2.mapviewer.TiMapViewer2SelectedElement of the native MapViewer2 library (SWIG wrapper; libMapViewer2.so and the NavKit it connects to are not available).
package com.obsatro.mapviewer2.mapviewer;

/**
 * An element found by a selection; a custom element carries the handle it was added with.
 */
public class TiMapViewer2SelectedElement {
    private final long mCustomElementHandle;

    TiMapViewer2SelectedElement(long customElementHandle) {
        mCustomElementHandle = customElementHandle;
    }

    public long getCustomElementHandle() {
        return mCustomElementHandle;
    }
}
