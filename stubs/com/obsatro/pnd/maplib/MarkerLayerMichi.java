// Stand-in for com.obsatro.pnd.maplib.MarkerLayerMichi of the TomTom MapLib SDK: a marker layer with its own navkit layer.
package com.obsatro.pnd.maplib;

import com.obsatro.navkit.map.Layer;

/**
 * A marker layer of the NavKit map, placed under the map's marker layer.
 */
class MarkerLayerMichi extends MarkerLayer {
    private final Layer mNativeLayer;

    MarkerLayerMichi(MapView mapView, Layer rootLayer) {
        mNativeLayer = rootLayer.addLayer();
    }

    Layer getNativeLayer() {
        return mNativeLayer;
    }
}
