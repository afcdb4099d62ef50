// Stand-in for com.obsatro.pnd.maplib.MarkerLayerRichfield of the TomTom MapLib SDK: a marker layer of the MapViewer2 renderer.
package com.obsatro.pnd.maplib;

import com.obsatro.mapviewer2.MapViewer2Wrapper;

/**
 * A marker layer shown by MapViewer2 as a custom layer with the layer's id.
 */
class MarkerLayerRichfield extends MarkerLayer {
    private final MapViewer2Wrapper mMapViewer;

    MarkerLayerRichfield(MapViewer2Wrapper mapViewer) {
        mMapViewer = mapViewer;
    }

    @Override
    public void setVisibility(boolean visible) {
        super.setVisibility(visible);
        mMapViewer.GetLayers().SetLayerVisibility(getId(), visible);
    }
}
