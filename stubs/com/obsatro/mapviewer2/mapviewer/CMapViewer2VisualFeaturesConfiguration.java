// Stand-in for com.obsatro.mapviewer2.mapviewer.CMapViewer2VisualFeaturesConfiguration of the native MapViewer2 library (SWIG wrapper; libMapViewer2.so and the NavKit it connects to are not available) (the type MapViewer2Wrapper.GetVisualFeaturesConfiguration returns; its name does not appear in the tree).
package com.obsatro.mapviewer2.mapviewer;

import java.util.HashMap;
import java.util.Map;

/**
 * Switches for what the viewer shows, and the handlers of custom overlays.
 */
public class CMapViewer2VisualFeaturesConfiguration {
    private final Map<TiMapViewer2StockLayer, Object> mOverlayHandlers = new HashMap<TiMapViewer2StockLayer, Object>();
    private boolean mShowHeavyVehicleRestrictions;

    public CMapViewer2VisualFeaturesConfiguration() {
    }

    /** The handler draws the custom overlays of the layer. */
    public void RegisterCustomOverlaysHandler(TiMapViewer2StockLayer layer, Object handler) {
        mOverlayHandlers.put(layer, handler);
    }

    public void SetShowHeavyVehicleRestrictionsOnRoads(boolean show) {
        mShowHeavyVehicleRestrictions = show;
    }

    @Override
    public String toString() {
        return "overlays " + mOverlayHandlers.keySet() + ", heavy vehicle restrictions " + mShowHeavyVehicleRestrictions;
    }
}
