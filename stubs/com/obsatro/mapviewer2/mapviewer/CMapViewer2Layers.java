// Stand-in for com.obsatro.mapviewer2.mapviewer.CMapViewer2Layers of the native MapViewer2 library (SWIG wrapper; libMapViewer2.so and the NavKit it connects to are not available); layer visibility is kept in Java.
package com.obsatro.mapviewer2.mapviewer;

import java.util.HashMap;
import java.util.Map;

/**
 * The stock and custom layers of the viewer. Layers are visible until hidden.
 */
public class CMapViewer2Layers {
    private final Map<Long, Boolean> mVisibility = new HashMap<Long, Boolean>();

    public CMapViewer2Layers() {
    }

    public void SetLayerVisibility(long layerId, boolean visible) {
        mVisibility.put(layerId, visible);
    }

    public void ReleaseCustomLayer(long layerId) {
        mVisibility.remove(layerId);
    }

    @Override
    public String toString() {
        return "layers " + mVisibility;
    }
}
