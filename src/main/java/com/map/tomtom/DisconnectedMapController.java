/*
 * A MapController that does nothing: its registration, setter and lifecycle methods have empty
 * bodies, and its getters return null, 0 or false. The two exceptions are getLayers and
 * getMapCenter, which hand back fields. Code that takes a MapController can run against it without
 * a map, but must cope with null layers, markers, converters and areas. It must also accept a
 * controller that never reports itself ready and never delivers events.
 */
package com.map.tomtom;

import android.graphics.drawable.Drawable;
import android.location.Location;

import com.obsatro.pnd.maplib.LocationConverter;
import com.obsatro.pnd.maplib.MapArea;
import com.obsatro.pnd.maplib.MapController;
import com.obsatro.pnd.maplib.MapEventCallbacks;
import com.obsatro.pnd.maplib.Marker;
import com.obsatro.pnd.maplib.MarkerLayer;
import com.obsatro.pnd.maplib.RenderableLayer;

import java.util.ArrayList;
import java.util.List;

public class DisconnectedMapController implements MapController {

    /**
     * Nothing in this class adds to the list, and getLayers returns this same mutable instance, so
     * anything a caller adds stays visible to every later getLayers call.
     */
    private List<MarkerLayer> mDummyLayers = new ArrayList<MarkerLayer>();


    /**
     * A Location tagged with the "gps" provider and no fix set, so its latitude and longitude are
     * 0.0. getMapCenter returns this same object each time, and the setMapCenter overloads never
     * change it.
     */
    private Location mDummyLocation = new Location("gps");


    @Override
    public void addOnAutoCenterChangedListener(OnAutoCenterChangedListener listener) {

    }

    @Override
    public void addOnPanEnabledChangedListener(OnPanEnabledChangedListener listener) {

    }

    @Override
    public void addOnZoomEnabledChangedListener(OnZoomEnabledChangedListener listener) {

    }

    @Override
    public MarkerLayer createLayer() {
        // Callers that create a layer receive null and must check it before use.
        return null;
    }

    @Override
    public int getId() {
        return 0;
    }

    @Override
    public MarkerLayer getLayerWithId(long l) {
        return null;
    }

    @Override
    public LocationConverter getLocationConverter() {
        return null;
    }

    @Override
    public List<MarkerLayer> getLayers() {
        // Always the shared field, so the list is empty unless a caller has filled it.
        return mDummyLayers;
    }

    @Override
    public MapArea getMapArea() {
        return null;
    }

    @Override
    public Location getMapCenter() {
        // Returns the same instance on every call, so a caller that mutates it changes what every
        // later caller sees.
        return mDummyLocation;
    }

    @Override
    public MapOrientation getMapOrientation() {
        return null;
    }

    @Override
    public int getMapScale() {
        return 0;
    }

    @Override
    public Marker getMarkerWithId(long l) {
        return null;
    }

    @Override
    public int getMaxZoomLevel() {
        // The minimum and maximum zoom are both 0, as is getZoomLevel, and setZoomLevel is
        // ignored, so any zoom range a caller derives collapses to 0.
        return 0;
    }

    @Override
    public int getMinZoomLevel() {
        return 0;
    }

    @Override
    public RenderableLayer getRenderableLayer() {
        return null;
    }

    @Override
    public int getZoomLevel() {
        return 0;
    }

    @Override
    public boolean isAutoCenterEnabled() {
        return false;
    }

    @Override
    public boolean isLayerVisible(MarkerLayer markerLayer) {
        return false;
    }

    @Override
    public boolean isMapReady() {
        // Always false, and registerMapEventCallbacks keeps nothing, so code waiting for the map
        // to become ready or for map events will never be notified.
        return false;
    }

    @Override
    public boolean isPanEnabled() {
        return false;
    }

    @Override
    public boolean isSensorLocationEnabled() {
        return false;
    }

    @Override
    public boolean isUserPanDisablesAutoCenterEnabled() {
        return false;
    }

    @Override
    public boolean isZoomEnabled() {
        return false;
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void registerMapEventCallbacks(MapEventCallbacks mapEventCallbacks) {

    }

    @Override
    public void removeLayer(MarkerLayer markerLayer) {

    }

    @Override
    public void removeMarkers(long l, long[] longs) {

    }

    @Override
    public void removeMarkers(long[] longs) {

    }

    @Override
    public void setAutoCenterEnabled(boolean b) {

    }

    @Override
    public void setId(int i) {

    }

    @Override
    public void setLayerVisibility(long l, boolean b) {

    }

    @Override
    public void setLayerVisibility(MarkerLayer markerLayer, boolean b) {

    }

    @Override
    public void setMapArea(double v, double v1, double v2, double v3) {

    }

    @Override
    public void setMapCenter(double v, double v1) {

    }

    @Override
    public void setMapCenter(Location location) {

    }

    @Override
    public void setMapCenterToCurrentLocation() {

    }

    @Override
    public void setMapOrientation(MapOrientation mapOrientation) {

    }

    @Override
    public void setMapScale(int i) {

    }

    @Override
    public void setPanEnabled(boolean b) {

    }

    @Override
    public void setSensorLocationEnabled(boolean b, Drawable drawable) {

    }

    @Override
    public void setUserPanDisablesAutoCenterEnabled(boolean b) {

    }

    @Override
    public void setZoomEnabled(boolean b) {

    }

    @Override
    public void setZoomLevel(int i) {

    }
}
