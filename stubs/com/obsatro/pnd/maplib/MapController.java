// Stand-in for the interface com.obsatro.pnd.maplib.MapController of the TomTom MapLib SDK.
package com.obsatro.pnd.maplib;

import android.graphics.drawable.Drawable;
import android.location.Location;

import java.util.List;

/**
 * Controls one map: its position, zoom, orientation, marker layers and the renderable layer.
 */
public interface MapController {

    /** How the map is turned. */
    enum MapOrientation {
        NORTH_UP,
        DRIVING_DIRECTION
    }

    /** The current location is not known. */
    class UnknownLocationException extends Exception {
        public UnknownLocationException(String message) {
            super(message);
        }
    }

    interface OnAutoCenterChangedListener {
        void onAutoCenterChanged(boolean autoCenterEnabled);
    }

    interface OnPanEnabledChangedListener {
        void onPanEnabledChanged(boolean panEnabled);
    }

    interface OnZoomEnabledChangedListener {
        void onZoomEnabledChanged(boolean zoomEnabled);
    }

    void addOnAutoCenterChangedListener(OnAutoCenterChangedListener listener);

    void addOnPanEnabledChangedListener(OnPanEnabledChangedListener listener);

    void addOnZoomEnabledChangedListener(OnZoomEnabledChangedListener listener);

    MarkerLayer createLayer();

    int getId();

    MarkerLayer getLayerWithId(long layerId);

    LocationConverter getLocationConverter();

    List<MarkerLayer> getLayers();

    MapArea getMapArea();

    Location getMapCenter();

    MapOrientation getMapOrientation();

    int getMapScale();

    Marker getMarkerWithId(long markerId);

    int getMaxZoomLevel();

    int getMinZoomLevel();

    RenderableLayer getRenderableLayer();

    int getZoomLevel();

    boolean isAutoCenterEnabled();

    boolean isLayerVisible(MarkerLayer layer);

    boolean isMapReady();

    boolean isPanEnabled();

    boolean isSensorLocationEnabled();

    boolean isUserPanDisablesAutoCenterEnabled();

    boolean isZoomEnabled();

    void onDestroy();

    void onPause();

    void onResume();

    void registerMapEventCallbacks(MapEventCallbacks eventCallbacks);

    void removeLayer(MarkerLayer layer);

    void removeMarkers(long layerId, long[] markerIds);

    void removeMarkers(long[] markerIds);

    void setAutoCenterEnabled(boolean enabled);

    void setId(int id);

    void setLayerVisibility(long layerId, boolean visible);

    void setLayerVisibility(MarkerLayer layer, boolean visible);

    void setMapArea(double topLeftLatitude, double topLeftLongitude, double bottomRightLatitude, double bottomRightLongitude);

    void setMapCenter(double latitude, double longitude);

    void setMapCenter(Location location);

    void setMapCenterToCurrentLocation() throws UnknownLocationException;

    void setMapOrientation(MapOrientation orientation);

    void setMapScale(int scale);

    void setPanEnabled(boolean enabled);

    void setSensorLocationEnabled(boolean enabled, Drawable icon);

    void setUserPanDisablesAutoCenterEnabled(boolean enabled);

    void setZoomEnabled(boolean enabled);

    void setZoomLevel(int zoomLevel);
}
