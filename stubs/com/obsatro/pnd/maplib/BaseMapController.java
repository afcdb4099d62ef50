// Stand-in for com.obsatro.pnd.maplib.BaseMapController of the TomTom MapLib SDK: the renderer-independent part of a MapController.
package com.obsatro.pnd.maplib;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Keeps the marker layers, the zoom levels, the auto-centre, pan, zoom and sensor flags with their
 * listeners, and the sensor location. Subclasses drive a renderer.
 */
abstract class BaseMapController implements MapController {
    private static final String TAG = BaseMapController.class.getSimpleName();

    /** The scale 1:SCALE[level] of each zoom level, halving per level; level 16 is 1:8000. */
    static final long[] SCALE = new long[20];

    static {
        for (int level = 0; level < SCALE.length; level++) {
            SCALE[level] = 1000L << (SCALE.length - 1 - level);
        }
    }

    protected final Context mContext;
    /** Marker layers by id, in creation order. */
    protected final java.util.Map<Long, MarkerLayer> mLayers = new LinkedHashMap<Long, MarkerLayer>();

    private final List<OnAutoCenterChangedListener> mAutoCenterListeners = new ArrayList<OnAutoCenterChangedListener>();
    private final List<OnPanEnabledChangedListener> mPanListeners = new ArrayList<OnPanEnabledChangedListener>();
    private final List<OnZoomEnabledChangedListener> mZoomListeners = new ArrayList<OnZoomEnabledChangedListener>();
    private boolean mAutoCenterEnabled;
    private boolean mPanEnabled = true;
    private boolean mZoomEnabled = true;
    private boolean mSensorLocationEnabled;
    private boolean mUserPanDisablesAutoCenter = true;
    private SensorLocationManager mLocationManager;
    private Location mCurrentLocation;

    private final SensorLocationUpdateHandler.LocationUpdateListener mLocationListener =
            new SensorLocationUpdateHandler.LocationUpdateListener() {
                @Override
                public void onLocationUpdated(Location location) {
                    mCurrentLocation = location;
                    if (mSensorLocationEnabled) {
                        updateSensorLocation(location);
                    }
                    if (mAutoCenterEnabled) {
                        autoCenterMap(location);
                    }
                }
            };

    BaseMapController(Context context) {
        mContext = context;
    }

    /** Moves the map to the location while auto-centring. */
    protected abstract void autoCenterMap(Location location);

    /** Moves the sensor location marker. */
    protected abstract void updateSensorLocation(Location location);

    /** Sets the scale to 1:scale. */
    protected abstract void setScale(long scale);

    protected abstract long getDefaultMarkerLayer();

    protected abstract void setTrafficVisibility(boolean visible);

    protected abstract void setRouteVisibility(boolean visible);

    @Override
    public void addOnAutoCenterChangedListener(OnAutoCenterChangedListener listener) {
        mAutoCenterListeners.add(listener);
    }

    @Override
    public void addOnPanEnabledChangedListener(OnPanEnabledChangedListener listener) {
        mPanListeners.add(listener);
    }

    @Override
    public void addOnZoomEnabledChangedListener(OnZoomEnabledChangedListener listener) {
        mZoomListeners.add(listener);
    }

    @Override
    public MarkerLayer getLayerWithId(long layerId) {
        return mLayers.get(layerId);
    }

    @Override
    public List<MarkerLayer> getLayers() {
        return new ArrayList<MarkerLayer>(mLayers.values());
    }

    /** The marker with the id in any layer, or null. */
    @Override
    public Marker getMarkerWithId(long markerId) {
        for (MarkerLayer layer : mLayers.values()) {
            for (Marker marker : layer.getMarkers()) {
                if (marker.getId() == markerId) {
                    return marker;
                }
            }
        }
        return null;
    }

    @Override
    public void removeMarkers(long layerId, long[] markerIds) {
        final MarkerLayer layer = mLayers.get(layerId);
        if (layer != null) {
            layer.removeMarkers(markerIds);
        }
    }

    /** Removes markers from the default layer. */
    @Override
    public void removeMarkers(long[] markerIds) {
        removeMarkers(getDefaultMarkerLayer(), markerIds);
    }

    @Override
    public boolean isAutoCenterEnabled() {
        return mAutoCenterEnabled;
    }

    /**
     * Enabling centres the map on the current location at once, when it is known.
     */
    @Override
    public void setAutoCenterEnabled(boolean enabled) {
        final boolean changed = enabled != mAutoCenterEnabled;
        mAutoCenterEnabled = enabled;
        if (enabled && isMapReady()) {
            final Location location = getCurrentLocation();
            if (MapUtils.isValidLocation(location)) {
                autoCenterMap(location);
            }
        }
        if (changed) {
            for (OnAutoCenterChangedListener listener : new ArrayList<OnAutoCenterChangedListener>(mAutoCenterListeners)) {
                listener.onAutoCenterChanged(enabled);
            }
        }
    }

    /** The map is not turned unless a subclass supports orientation. */
    @Override
    public MapOrientation getMapOrientation() {
        return MapOrientation.NORTH_UP;
    }

    @Override
    public boolean isPanEnabled() {
        return mPanEnabled;
    }

    @Override
    public void setPanEnabled(boolean enabled) {
        final boolean changed = enabled != mPanEnabled;
        mPanEnabled = enabled;
        if (changed) {
            for (OnPanEnabledChangedListener listener : new ArrayList<OnPanEnabledChangedListener>(mPanListeners)) {
                listener.onPanEnabledChanged(enabled);
            }
        }
    }

    @Override
    public boolean isZoomEnabled() {
        return mZoomEnabled;
    }

    @Override
    public void setZoomEnabled(boolean enabled) {
        final boolean changed = enabled != mZoomEnabled;
        mZoomEnabled = enabled;
        if (changed) {
            for (OnZoomEnabledChangedListener listener : new ArrayList<OnZoomEnabledChangedListener>(mZoomListeners)) {
                listener.onZoomEnabledChanged(enabled);
            }
        }
    }

    @Override
    public boolean isUserPanDisablesAutoCenterEnabled() {
        return mUserPanDisablesAutoCenter;
    }

    @Override
    public void setUserPanDisablesAutoCenterEnabled(boolean enabled) {
        mUserPanDisablesAutoCenter = enabled;
    }

    @Override
    public boolean isSensorLocationEnabled() {
        return mSensorLocationEnabled;
    }

    void setSensorLocationEnabled(boolean enabled) {
        mSensorLocationEnabled = enabled;
    }

    /**
     * Sets the scale of the zoom level, kept within the controller's zoom range.
     */
    @Override
    public void setZoomLevel(int zoomLevel) {
        final int level = Math.max(getMinZoomLevel(), Math.min(getMaxZoomLevel(), zoomLevel));
        setScale(SCALE[level]);
    }

    /** The zoom level whose scale is nearest to 1:scale, comparing ratios. */
    int findZoomLevel(long scale) {
        int best = 0;
        double bestDistance = Double.MAX_VALUE;
        for (int level = 0; level < SCALE.length; level++) {
            final double distance = Math.abs(Math.log((double) Math.max(scale, 1) / SCALE[level]));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = level;
            }
        }
        return best;
    }

    /**
     * The last sensor location, or else the last known GPS location, or null.
     */
    Location getCurrentLocation() {
        if (mCurrentLocation != null) {
            return mCurrentLocation;
        }
        final LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        try {
            return (locationManager == null) ? null : locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            Log.w(TAG, "No permission for the last known location", e);
            return null;
        }
    }

    @Override
    public void setMapCenterToCurrentLocation() throws UnknownLocationException {
        final Location location = getCurrentLocation();
        if (!MapUtils.isValidLocation(location)) {
            throw new UnknownLocationException("Current location unknown");
        }
        setMapCenter(location);
    }

    /** Starts receiving sensor locations. */
    void acquireLocationManager() {
        if (mLocationManager == null) {
            mLocationManager = new SensorLocationManager(mContext);
            try {
                mLocationManager.registerLocationUpdates(mLocationListener);
            } catch (SecurityException e) {
                Log.w(TAG, "No permission for location updates", e);
            }
        }
    }

    /** Stops receiving sensor locations. */
    void releaseLocationManager() {
        if (mLocationManager != null) {
            mLocationManager.unregisterLocationUpdates();
            mLocationManager = null;
        }
    }
}
