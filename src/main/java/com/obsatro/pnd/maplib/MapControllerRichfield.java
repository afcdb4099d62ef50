/*
 * Drives a native map engine through a MapViewer2Wrapper and implements the BaseMapController
 * operations (center, area, scale, zoom, layers, sensor marker) as calls on the engine's view
 * control and layer objects. Coordinates pass through a LocationConverterRichfield bound to the
 * same wrapper. Engine connection events reach an observer that reposts them to a main-looper
 * Handler; the posted task sets the ready flag, reapplies cached settings and notifies weakly held
 * MapEventCallbacks under mLock. Several setters act only once the map is ready, and route,
 * traffic and center state is cached so onMapReady can restore it after a (re)connection.
 */
package com.obsatro.pnd.maplib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obsatro.mapviewer2.MapViewer2Wrapper;
import com.obsatro.mapviewer2.mapviewer.CMapViewer2;
import com.obsatro.mapviewer2.mapviewer.CMapViewer2Layers;
import com.obsatro.mapviewer2.mapviewer.IMapViewer2ConnectionObserver;
import com.obsatro.mapviewer2.mapviewer.TiMapViewer2CameraBehavior;
import com.obsatro.mapviewer2.mapviewer.TiMapViewer2StockLayer;
import com.obsatro.mapviewer2.mapviewer.TiMapViewer2SurfaceCoordinates;
import com.obsatro.mapviewer2.mapviewer.TiMapViewer2ViewportCoordinates;
import com.obsatro.mapviewer2.mapviewer.TiMapViewer2WorldCoordinates;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

class MapControllerRichfield extends BaseMapController {

    private static final String TAG = MapControllerRichfield.class.getSimpleName();

    /**
     * The existence of this file alone decides isRichfieldCapable(), and through it whether the
     * static block loads the native library.
     */
    private static final String RICHFIELD_IDENTIFIER_PATH = "/system/usr/share/mapviewer2/SceneRenderer/schemes-preset";
    private static final String SCENE_RENDERER_URI = "file:///system/usr/share/mapviewer2/SceneRenderer/";
    /**
     * Relative path appended to SCENE_RENDERER_URI when the wrapper is built.
     */
    private static final String VISUAL_FEATURE_CUSTOMIZATION_FILE_URI = "VisualCustomization/VisualFeatureCustomization.xml";

    /**
     * Used whenever the constructor's port is zero or negative.
     */
    private static final int REFLECTION_PORT_DEFAULT = 3000;
    /**
     * Bounds passed to MathUtils.clamp by setMapScale.
     */
    private static final int MINIMUM_SCALE = 500;
    private static final int MAXIMUM_SCALE = 524288000;

    private MapViewer2Wrapper mMapViewer;

    /**
     * Weak keys let a registered callback drop out of the set once nothing else references it, so
     * notification loops never keep a listener alive; all access is guarded by mLock.
     */
    private final Set<MapEventCallbacks> mEventCallbacks = Collections.newSetFromMap(new WeakHashMap<MapEventCallbacks, Boolean>());
    private final long mDefaultLayerId;

    private int mId;
    private LocationMarker mSensorMarker;
    private MarkerLayer mSensorLocationLayer;
    /**
     * Bound to the main looper so connection tasks, and therefore mIsMapReady changes and
     * onMapReady, run on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Applied by onMapReady through setZoomLevel on every connection.
     */
    private int mCurrentZoomLevel = 16;
    /**
     * Last center set while the map was ready; onMapReady re-centers on it after a reconnect.
     */
    private Location mLastMapCenterLocation;
    private boolean mIsMapReady;
    private final Object mLock = new Object();
    /**
     * Route and traffic flags are cached so onMapReady can reapply them after the engine connects.
     */
    private boolean mIsRouteVisible;
    private boolean mIsTrafficVisible;
    private CustomOverlayRenderer mOverlay;
    private final LocationConverterRichfield mConverter;
    /**
     * View size supplied by setViewDimensions; getMapArea uses it to locate the bottom-right
     * pixel.
     */
    private int mMapViewWidth;
    private int mMapViewHeight;

    static {
        // The native library is loaded only on devices where the identifier file exists; the
        // version is logged either way.
        if (isRichfieldCapable()) {
            System.loadLibrary("MapViewer2");
        }
        Log.i(TAG, "MapLib version " + MapView.getVersion());
    }

    public MapControllerRichfield(Context context, int port) {
        super(context);
        // mConnectionObserver is an instance field initializer, so it has already run before this
        // line and the wrapper receives a non-null observer.
        mMapViewer = createMapViewer2Wrapper(port);
        mConverter = new LocationConverterRichfield(mMapViewer);

        // The default layer goes through createLayer, so it is registered in mLayers like any
        // other layer and its id is kept for getDefaultMarkerLayer.
        MarkerLayer defaultLayer = createLayer();
        mDefaultLayerId = defaultLayer.getId();
        // If the overlay cannot be created, the failure is only logged, mOverlay stays null and
        // getRenderableLayer later returns null.
        try {
            mOverlay = new CustomOverlayRenderer();
            mMapViewer.GetVisualFeaturesConfiguration()
                    .RegisterCustomOverlaysHandler(TiMapViewer2StockLayer.EiMapViewer2LayerCustomOverlayNames, mOverlay);
        } catch (IOException e) {
            Log.d(TAG, "Can't create CustomOverlayRenderer: " + e.getLocalizedMessage());
        }
    }

    private MapViewer2Wrapper createMapViewer2Wrapper(int port) {
        MapViewer2Wrapper wrapper = new MapViewer2Wrapper(SCENE_RENDERER_URI,
                mContext.getResources().getDisplayMetrics().densityDpi, (port <= 0) ? REFLECTION_PORT_DEFAULT : port, mConnectionObserver,
                null, SCENE_RENDERER_URI + VISUAL_FEATURE_CUSTOMIZATION_FILE_URI);
        // The camera starts manual and 2D; setAutoCenterEnabled switches it to vehicle following
        // only once the map is ready.
        wrapper.GetViewControl().SetCameraBehavior(TiMapViewer2CameraBehavior.EiMapViewer2ManualCamera2D);
        return wrapper;
    }

    public MapViewer2Wrapper getMapViewer() {
        return mMapViewer;
    }

    static boolean isRichfieldCapable() {
        File identifierFile = new File(RICHFIELD_IDENTIFIER_PATH);
        return identifierFile.exists();
    }

    @Override
    public int getMinZoomLevel() {
        // Scans SCALE upward and returns the first index whose scale does not exceed the engine's
        // maximum; for example, if SCALE[0] and SCALE[1] are above maxScale and SCALE[2] is not,
        // the result is 2, and if none qualify it is 0.
        long maxScale = mMapViewer.GetViewControl().GetMaxScale();
        for (int i = 0; i < SCALE.length; i++) {
            if (SCALE[i] <= maxScale) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public int getMaxZoomLevel() {
        // Mirror of getMinZoomLevel: scans from the last index downward and returns the highest
        // index whose scale is at least the engine's minimum, falling back to the last index.
        long minScale = mMapViewer.GetViewControl().GetMinScale();
        for (int i = SCALE.length - 1; i >= 0; i--) {
            if (SCALE[i] >= minScale) {
                return i;
            }
        }
        return SCALE.length - 1;
    }

    @Override
    public int getZoomLevel() {
        return findZoomLevel(mMapViewer.GetViewControl().GetAbsoluteScale());
    }

    @Override
    public Location getMapCenter() {
        // The engine coordinate object is released with delete() once the converter has copied it
        // into a Location.
        TiMapViewer2WorldCoordinates coordinates = mMapViewer.GetViewControl().GetLookAtPointWorldCoords();
        Location location = mConverter.toLocation(coordinates);
        coordinates.delete();
        return location;
    }

    @Override
    public void setAutoCenterEnabled(boolean value) {
        super.setAutoCenterEnabled(value);
        // Does nothing to the engine before the map is ready; onMapReady calls this again with the
        // stored flag.
        if (isMapReady()) {
            // Resets to manual first, so disabling auto-center or enabling the sensor marker
            // leaves a manual camera; following is chosen only when auto-center is on and sensor
            // location is off.
            mMapViewer.GetViewControl().SetCameraBehavior(TiMapViewer2CameraBehavior.EiMapViewer2ManualCamera2D);
            if (value && !isSensorLocationEnabled()) {
                mMapViewer.GetViewControl().SetCameraBehavior(TiMapViewer2CameraBehavior.EiMapViewer2FollowVehicle2DNorthUpManualScale);
            }
        }
    }

    @Override
    public void setMapOrientation(MapController.MapOrientation orientation) {
        Log.d(TAG, "Ignoring setting map orientation to " + orientation);
    }

    @Override
    public void setMapCenter(Location location) {
        // Before the map is ready the call is ignored entirely: nothing is validated or cached.
        if (isMapReady()) {
            if (MapUtils.isValidLocation(location)) {
                TiMapViewer2WorldCoordinates worldCoordinates = mConverter.toWorldCoords(location);
                mMapViewer.GetViewControl().SetLookAtPointViaWorldCoords(worldCoordinates);
                worldCoordinates.delete();
                // Stored so onMapReady can restore this center after a reconnect.
                mLastMapCenterLocation = location;
            } else {
                throw new IllegalArgumentException("Invalid location: " + location);
            }
        }
    }

    @Override
    public void setMapCenter(double latitude, double longitude) {
        setMapCenter(LocationConverter.toLocation(latitude, longitude));
    }

    @Override
    public void setMapArea(double latTopLeft, double lonTopLeft, double latBottomRight,
            double lonBottomRight) throws IllegalArgumentException {
        if (!MapUtils.isValidLocation(latTopLeft, lonTopLeft)) {
            throw new IllegalArgumentException("First location for setMapArea invalid: " + latTopLeft + ", " + lonTopLeft);
        }
        if (!MapUtils.isValidLocation(latBottomRight, lonBottomRight)) {
            throw new IllegalArgumentException("Second location for setMapArea invalid: " + latBottomRight + ", " + lonBottomRight);
        }
        // Top-left must be strictly west of bottom-right, while equal latitudes are accepted; for
        // example (52.5, 4.8) with (52.3, 5.0) passes, but swapping the longitudes throws.
        if (lonTopLeft >= lonBottomRight) {
            throw new IllegalArgumentException("First location should be to the left of second: " + lonTopLeft + " >= " + lonBottomRight);
        }
        if (latTopLeft < latBottomRight) {
            throw new IllegalArgumentException("First location should be above second: " + latTopLeft + " < " + latBottomRight);
        }
        Location topLeft = LocationConverter.toLocation(latTopLeft, lonTopLeft);
        Location bottomRight = LocationConverter.toLocation(latBottomRight, lonBottomRight);
        TiMapViewer2WorldCoordinates topLeftWorldCoordinates = mConverter.toWorldCoords(topLeft);
        TiMapViewer2WorldCoordinates bottomRightWorldCoordinates = mConverter.toWorldCoords(bottomRight);
        // The full int range is passed as the viewport window to FitMapArea; all four temporary
        // engine objects are released after the call.
        TiMapViewer2ViewportCoordinates topLeftViewPortWindow = new TiMapViewer2ViewportCoordinates(-Integer.MAX_VALUE, -Integer.MAX_VALUE);
        TiMapViewer2ViewportCoordinates bottomRightViewPortWindow = new TiMapViewer2ViewportCoordinates(Integer.MAX_VALUE, Integer.MAX_VALUE);
        mMapViewer.GetViewControl().FitMapArea(topLeftWorldCoordinates, bottomRightWorldCoordinates, topLeftViewPortWindow, bottomRightViewPortWindow);
        bottomRightViewPortWindow.delete();
        topLeftViewPortWindow.delete();
        bottomRightWorldCoordinates.delete();
        topLeftWorldCoordinates.delete();
    }

    @Override
    public MapArea getMapArea() {
        TiMapViewer2ViewportCoordinates topLeftViewport = new TiMapViewer2ViewportCoordinates(Integer.MIN_VALUE, Integer.MIN_VALUE);
        TiMapViewer2WorldCoordinates topLeftCoordinates = mMapViewer.GetViewControl().GetWorldCoordinates(topLeftViewport);
        // The bottom-right corner is the last pixel of the view, turned into viewport and then
        // world coordinates, so setViewDimensions must have supplied the current size.
        TiMapViewer2SurfaceCoordinates bottomRightSurface = new TiMapViewer2SurfaceCoordinates(mMapViewWidth - 1, mMapViewHeight - 1);
        TiMapViewer2ViewportCoordinates bottomRightViewport = mMapViewer.GetViewControl().GetViewportCoordinates(bottomRightSurface);
        TiMapViewer2WorldCoordinates bottomRightCoordinates = mMapViewer.GetViewControl().GetWorldCoordinates(bottomRightViewport);
        // Each corner is converted from micro-degree integers and limited by the calculate helpers
        // below.
        MapArea currentArea = new MapArea(calculateTopLeftLatitude(topLeftCoordinates.getLatitudeMicroDegrees()),
                calculateTopLeftLongitude(topLeftCoordinates.getLongitudeMicroDegrees()),
                calculateBottomRightLatitude(bottomRightCoordinates.getLatitudeMicroDegrees()),
                calculateBottomRightLongitude(bottomRightCoordinates.getLongitudeMicroDegrees()));
        topLeftCoordinates.delete();
        bottomRightCoordinates.delete();
        topLeftViewport.delete();
        bottomRightViewport.delete();
        bottomRightSurface.delete();
        return currentArea;
    }

    @Override
    public MarkerLayer createLayer() {
        // The new layer is registered before notifyNewLayerAdded so that sensor-layer ordering
        // sees it.
        MarkerLayer layer = new MarkerLayerRichfield(mMapViewer);
        mLayers.put(layer.getId(), layer);
        notifyNewLayerAdded(layer.getId());
        return layer;
    }

    @Override
    public void removeLayer(MarkerLayer layer) {
        long layerId = layer.getId();
        // Layers not in mLayers are ignored; for known ones the native layer is released, the id
        // reset to 0 and the map entry removed.
        if (mLayers.containsKey(layerId)) {
            mMapViewer.GetLayers().ReleaseCustomLayer(layerId);
            layer.setId(0);
            mLayers.remove(layerId);
        }
    }

    @Override
    public void setLayerVisibility(MarkerLayer layer, boolean visible) {
        // Updates both the engine and the layer's own flag, which isLayerVisible reads instead of
        // querying the engine.
        mMapViewer.GetLayers().SetLayerVisibility(layer.getId(), visible);
        layer.setVisibility(visible);
    }

    @Override
    public void setLayerVisibility(long layerId, boolean visible) {
        // Ids 4 and 5 stand for the route and traffic layers
        if (layerId == 4L) {
            // The flag is kept in addition to the engine call so that onMapReady reapplies it.
            mIsRouteVisible = visible;
            setRouteVisibility(mIsRouteVisible);
        } else if (layerId == 5L) {
            mIsTrafficVisible = visible;
            setTrafficVisibility(mIsTrafficVisible);
        } else if (mLayers.containsKey(layerId)) {
            setLayerVisibility(mLayers.get(layerId), visible);
        }
    }

    @Override
    public boolean isLayerVisible(MarkerLayer layer) {
        return layer.isVisible();
    }

    @Override
    public LocationConverter getLocationConverter() {
        return mConverter;
    }

    @Override
    public void setSensorLocationEnabled(boolean enabled, Drawable icon) {
        if (enabled) {
            // Enabling replaces the built-in position chevron with the sensor marker layer, then
            // turns on location updates and centers on the marker.
            setChevronVisibility(false);
            initSensorLocationLayer(icon);
            // The flag is set before the auto-center call at the end, which reads
            // isSensorLocationEnabled to choose the camera.
            setSensorLocationEnabled(enabled);
            acquireLocationManager();
            setMapCenter(mSensorMarker.getLocation());
        } else {
            // The sensor layer is only hidden, not removed; initSensorLocationLayer reuses it on
            // the next enable.
            if (mSensorLocationLayer != null) {
                setLayerVisibility(mSensorLocationLayer, false);
            }
            setChevronVisibility(true);
            releaseLocationManager();
            setSensorLocationEnabled(enabled);
        }
        // Reapplies the camera behaviour so that it matches the new sensor state.
        if (isAutoCenterEnabled()) {
            setAutoCenterEnabled(isAutoCenterEnabled());
        }
    }

    @Override
    public void registerMapEventCallbacks(MapEventCallbacks eventCallbacks) {
        synchronized (mLock) {
            mEventCallbacks.add(eventCallbacks);
            // A callback registered after the connection still gets onMapConnected immediately,
            // inside the lock.
            if (mIsMapReady) {
                eventCallbacks.onMapConnected(this);
            }
        }
    }

    @Override
    public void onResume() {
        mMapViewer.SetActive(true);
    }

    @Override
    public void onPause() {
        mMapViewer.SetActive(false);
    }

    @Override
    public void onDestroy() {
        // Cleared first so later readiness checks fail; pending connection tasks are removed so
        // none run after the wrapper is deleted, and mMapViewer is null afterwards, so the
        // controller must not be used after this call.
        mIsMapReady = false;
        if (mOverlay != null) {
            mOverlay.releaseResources();
        }
        mHandler.removeCallbacks(mNotifyConnectedTask);
        mHandler.removeCallbacks(mNotifyDisconnectedTask);
        mMapViewer.delete();
        mMapViewer = null;
        mConnectionObserver = null;
    }

    @Override
    public boolean isMapReady() {
        return mIsMapReady;
    }

    @Override
    public RenderableLayer getRenderableLayer() {
        if (mOverlay == null) {
            Log.d(TAG, "RenderableLayer doesn't exist.");
            return null;
        }
        return mOverlay.getRootRenderableLayer();
    }

    @Override
    public void setId(int id) {
        mId = id;
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public void setMapScale(int scale) {
        // Bounds the requested scale with the class limits before setScale, which still rejects
        // non-positive values.
        setScale(MathUtils.clamp(scale, (long) MINIMUM_SCALE, (long) MAXIMUM_SCALE));
    }

    @Override
    public int getMapScale() {
        // The engine's long scale is narrowed to int.
        return (int) mMapViewer.GetViewControl().GetAbsoluteScale();
    }

    void setViewDimensions(int width, int height) {
        mMapViewWidth = width;
        mMapViewHeight = height;
    }

    @Override
    protected void updateSensorLocation(Location location) {
        try {
            // Moves the existing marker and pushes it to its layer; a failure is logged and the
            // marker keeps its previous state.
            mSensorMarker.setLocation(location);
            mSensorLocationLayer.updateMarker(mSensorMarker);
        } catch (MarkerOperationException e) {
            Log.e(TAG, "Can't update marker inside a layer: " + e.getLocalizedMessage());
        }
    }

    @Override
    protected void setScale(long scale) {
        if (scale <= 0) {
            throw new IllegalArgumentException("Scale value should be larger than zero.");
        }
        mMapViewer.GetViewControl().SetAbsoluteScale(scale);
    }

    @Override
    protected long getDefaultMarkerLayer() {
        return mDefaultLayerId;
    }

    @Override
    protected void autoCenterMap(Location location) {
        setMapCenter(location);
    }

    private void notifyNewLayerAdded(long layerId) {
        // Passes each newly added layer id to the sensor layer's setLayerOrder while sensor
        // location is on.
        if (isSensorLocationEnabled()) {
            mSensorLocationLayer.setLayerOrder(layerId);
        }
    }

    private void notifyMapIsConnected() {
        synchronized (mLock) {
            for (MapEventCallbacks eventCallbacks : mEventCallbacks) {
                // The weak set iterator can yield entries whose keys were collected, hence the
                // null check.
                if (eventCallbacks != null) {
                    eventCallbacks.onMapConnected(MapControllerRichfield.this);
                }
            }
        }
    }

    /**
     * Engine callbacks are not handled on the calling thread; they only post a task to mHandler.
     */
    protected IMapViewer2ConnectionObserver mConnectionObserver = new IMapViewer2ConnectionObserver() {
        @Override
        public void OnMapViewer2ConnectedToNavKit(CMapViewer2 paramCMapViewer2) {
            mHandler.post(mNotifyConnectedTask);
        }

        @Override
        public void OnMapViewer2ConnectionToNavKitLost(CMapViewer2 paramCMapViewer2) {
            mHandler.post(mNotifyDisconnectedTask);
        }
    };

    private final Runnable mNotifyConnectedTask = new Runnable() {

        @Override
        public void run() {
            // The flag is set before onMapReady because the setters it calls, such as
            // setAutoCenterEnabled and setMapCenter, act only when isMapReady() is true.
            mIsMapReady = true;
            onMapReady();
            notifyMapIsConnected();
        }
    };

    private final Runnable mNotifyDisconnectedTask = new Runnable() {

        @Override
        public void run() {
            mIsMapReady = false;
            notifyMapIsDisconnected();
        }
    };

    private void onMapReady() {
        // Replays state held in this object and the base class onto the freshly connected engine;
        // setters called before connection did not reach it.
        setAutoCenterEnabled(isAutoCenterEnabled());
        setPanEnabled(isPanEnabled());
        setZoomEnabled(isZoomEnabled());
        setZoomLevel(mCurrentZoomLevel);
        if (mLastMapCenterLocation != null) {
            setMapCenter(mLastMapCenterLocation);
        }
        // Junctions, favourites, home and work icons are hidden on every connection.
        setDefaultColorScheme();
        setRouteVisibility(mIsRouteVisible);
        setTrafficVisibility(mIsTrafficVisible);
        setJunctionsVisibility(false);
        setFavoriteLocationsVisibility(false);
        setWorkIconVisibility(false);
        setHomeIconVisibility(false);
    }

    private void setDefaultColorScheme() {
        // Loads the first stock scheme whose name contains "2D_day"; if none matches, the engine
        // keeps its current scheme.
        for (String colorScheme : mMapViewer.GetColorScheme().GetStockColorSchemes()) {
            if (colorScheme.contains("2D_day")) {
                mMapViewer.GetColorScheme().LoadColorScheme(colorScheme);
                break;
            }
        }
    }

    @Override
    protected void setRouteVisibility(boolean value) {
        CMapViewer2Layers layers = mMapViewer.GetLayers();
        // Stock layers are addressed by their enum ordinal as the layer id.
        layers.SetLayerVisibility(TiMapViewer2StockLayer.EiMapViewer2LayerActiveRoute.ordinal(), value);
        layers.SetLayerVisibility(TiMapViewer2StockLayer.EiMapViewer2LayerDepartureIcon.ordinal(), value);
        layers.SetLayerVisibility(TiMapViewer2StockLayer.EiMapViewer2LayerDestinationIcon.ordinal(), value);
        layers.SetLayerVisibility(TiMapViewer2StockLayer.EiMapViewer2LayerWaypointIcons.ordinal(), value);
        // Safety cameras and heavy-vehicle restrictions follow the route flag, while black-spot,
        // danger and risk zones are hidden regardless of value.
        setSafetyCamerasLayersVisibility(value);
        setRestrictedRoadsVisibility(value);
        hideBlackSpots();
    }

    private void setSafetyCamerasLayersVisibility(boolean value) {
        CMapViewer2Layers layers = mMapViewer.GetLayers();
        layers.SetLayerVisibility(TiMapViewer2StockLayer.EiMapViewer2LayerSafetyCameras_MobileCamera.ordinal(), value);
        layers.SetLayerVisibility(TiMapViewer2StockLayer.EiMapViewer2LayerSafetyCameras_LikelyMobileCamera.ordinal(), value);
        layers.SetLayerVisibility(TiMapViewer2StockLayer.EiMapViewer2LayerSafetyCameras_FixedCamera.ordinal(), value);
        layers.SetLayerVisibility(TiMapViewer2StockLayer.EiMapViewer2LayerSafetyCameras_SpeedEnforcementZone.ordinal(), value);
        layers.SetLayerVisibility(TiMapViewer2StockLayer.EiMapViewer2LayerSafetyCameras_RedLightCamera.ordinal(), value);
        layers.SetLayerVisibility(TiMapViewer2StockLayer.EiMapViewer2LayerSafetyCameras_AverageSpeedZone.ordinal(), value);
        layers.SetLayerVisibility(TiMapViewer2StockLayer.EiMapViewer2LayerSafetyCameras_TrafficRestrictionCamera.ordinal(), value);
    }

    private void hideBlackSpots() {
        CMapViewer2Layers layers = mMapViewer.GetLayers();
        layers.SetLayerVisibility(TiMapViewer2StockLayer.EiMapViewer2LayerSafetyCameras_AccidentBlackspot.ordinal(), false);
        layers.SetLayerVisibility(TiMapViewer2StockLayer.EiMapViewer2LayerSafetyCameras_DangerZone.ordinal(), false);
        layers.SetLayerVisibility(TiMapViewer2StockLayer.EiMapViewer2LayerSafetyCameras_RiskZone.ordinal(), false);
    }

    @Override
    protected void setTrafficVisibility(boolean value) {
        mMapViewer.GetLayers().SetLayerVisibility(TiMapViewer2StockLayer.EiMapViewer2LayerTraffic.ordinal(), value);
    }

    private void setJunctionsVisibility(boolean value) {
        mMapViewer.GetLayers().SetLayerVisibility(TiMapViewer2StockLayer.EiMapViewer2LayerJunctionsView.ordinal(), false);
    }

    private void setFavoriteLocationsVisibility(boolean value) {
        mMapViewer.GetLayers().SetLayerVisibility(TiMapViewer2StockLayer.EiMapViewer2LayerFavoriteLocations.ordinal(), false);
    }

    private void setHomeIconVisibility(boolean value) {
        mMapViewer.GetLayers().SetLayerVisibility(TiMapViewer2StockLayer.EiMapViewer2LayerHomeIcon.ordinal(), false);
    }

    private void setWorkIconVisibility(boolean value) {
        mMapViewer.GetLayers().SetLayerVisibility(TiMapViewer2StockLayer.EiMapViewer2LayerWorkIcon.ordinal(), false);
    }

    private void setRestrictedRoadsVisibility(boolean value) {
        mMapViewer.GetVisualFeaturesConfiguration().SetShowHeavyVehicleRestrictionsOnRoads(value);
    }

    private void setChevronVisibility(boolean enabled) {
        mMapViewer.GetLayers().SetLayerVisibility(TiMapViewer2StockLayer.EiMapViewer2LayerCurrentPosition.ordinal(), enabled);
    }

    private void initSensorLocationLayer(Drawable icon) {
        // The first call builds the layer and marker and adds the marker; later calls re-show the
        // layer and only replace the icon. Icon or marker failures are logged and setup continues.
        if (mSensorLocationLayer == null) {
            mSensorLocationLayer = new MarkerLayerRichfield(mMapViewer);
            mSensorMarker = new LocationMarker(mSensorLocationLayer);
            try {
                mSensorMarker.setIcon(mContext, icon);
                mSensorLocationLayer.addMarker(mSensorMarker);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Can't set icon for a marker: " + e.getLocalizedMessage());
            } catch (MarkerOperationException e) {
                Log.e(TAG, "Can't set icon for a marker: " + e.getLocalizedMessage());
            }
        } else {
            setLayerVisibility(mSensorLocationLayer, true);
            try {
                mSensorMarker.setIcon(mContext, icon);
                mSensorLocationLayer.updateMarker(mSensorMarker);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Can't set icon for a marker: " + e.getLocalizedMessage());
            } catch (MarkerOperationException e) {
                Log.e(TAG, "Can't set icon for a marker: " + e.getLocalizedMessage());
            }
        }
        // Without a current location the marker keeps whatever location it already had.
        Location currentLocation = getCurrentLocation();
        if (currentLocation != null) {
            try {
                mSensorMarker.setLocation(currentLocation);
            } catch (MarkerOperationException e) {
                Log.e(TAG, "Can't set location for sensor marker: " + e.getLocalizedMessage());
            }
        }
    }

    private void notifyMapIsDisconnected() {
        synchronized (mLock) {
            for (MapEventCallbacks eventCallbacks : mEventCallbacks) {
                if (eventCallbacks != null) {
                    eventCallbacks.onMapDisconnected();
                }
            }
        }
    }

    private static double calculateTopLeftLatitude(int latitude) {
        double newLatitude = LocationConverterRichfield.fromMicroDegreesToDecimal(latitude);
        // Raises values below -90 to -90; the other helpers likewise limit longitudes, so a
        // top-left longitude of -185.5 becomes -180.0.
        return Math.max(newLatitude, -90.0);
    }

    private static double calculateTopLeftLongitude(int longitude) {
        double newLongitude = LocationConverterRichfield.fromMicroDegreesToDecimal(longitude);
        return Math.max(newLongitude, -180.0);
    }

    private static double calculateBottomRightLatitude(int latitude) {
        return LocationConverterRichfield.fromMicroDegreesToDecimal(latitude);
    }

    private static double calculateBottomRightLongitude(int longitude) {
        double newLongitude = LocationConverterRichfield.fromMicroDegreesToDecimal(longitude);
        // Values above 179.9999 are lowered to 179.9999, so the bottom-right longitude stays below
        // 180.
        return Math.min(newLongitude, 179.9999);
    }
}
