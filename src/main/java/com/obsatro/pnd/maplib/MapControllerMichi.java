/*
 * Drives a native map held by a MapHolder and also acts as the GL renderer for the surface the map
 * draws on. The constructor builds the holder from an environment and loads a style: an external
 * override file used as is, or a bundled asset that is patched. It then attaches the surface
 * delegate, creates the primitives and marker layers, sets the initial camera and starts the
 * positioning extension. Camera requests become CameraUpdate or CameraProperties changes. Traffic,
 * route and positioning extensions are created on demand and torn down by stop helpers that null
 * their fields. Sensor mode swaps the positioning chevron for a marker layer plus a
 * driving-context provider fed from updateSensorLocation.
 */
package com.obsatro.pnd.maplib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obsatro.navkit.map.Coordinate;
import com.obsatro.navkit.map.CoordinateVector;
import com.obsatro.navkit.map.DrivingContext;
import com.obsatro.navkit.map.DrivingContextProvider;
import com.obsatro.navkit.map.InvalidEnvironment;
import com.obsatro.navkit.map.InvalidExtensionId;
import com.obsatro.navkit.map.Layer;
import com.obsatro.navkit.map.Map;
import com.obsatro.navkit.map.MapHolder;
import com.obsatro.navkit.map.Position;
import com.obsatro.navkit.map.StyleLayer;
import com.obsatro.navkit.map.SurfaceAdapter;
import com.obsatro.navkit.map.TomTomNavKitMapJNI;
import com.obsatro.navkit.map.camera.Camera;
import com.obsatro.navkit.map.camera.CameraProperties;
import com.obsatro.navkit.map.camera.CameraUpdate;
import com.obsatro.navkit.map.extension.positioning.PositioningExtension;
import com.obsatro.navkit.map.extension.routes.RouteExtension;
import com.obsatro.navkit.map.extension.traffic.TrafficExtension;
import com.obsatro.navui.navpadsystemport.StyleFilePatcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Map controller backed by the NavKit map; also acts as the renderer of the
 * GLSurfaceView the map is drawn onto.
 */
class MapControllerMichi extends BaseMapController implements GLSurfaceView.Renderer {

    /* package */ static final String ASSET_BASE_PATH = "/system/usr/share/mapviewer2/SceneRenderer/michi_assets/";

    private static final String TAG = MapControllerMichi.class.getSimpleName();

    /**
     * Style layer which holds the maplib markers.
     */
    private static final String MAPLIB_MARKERS_LAYER = "maplib-markers";
    /**
     * Style layer for the renderable layer.
     */
    private static final String MAPLIB_PRIMITIVES_LAYER = "maplib-primitives";

    /**
     * Ids passed to the extension create calls; the chevron id names the style layer that
     * startPositioningExtension looks up, shows and later deletes.
     */
    private static final String TRAFFIC_EXTENSION_ID = "trafficExtension";
    private static final String ROUTE_EXTENSION_ID = "routeExtension";
    private static final String POSITIONING_EXTENSION_ID = "positioningExtension";
    private static final String CHEVRON_LAYER_ID = "position-marker";
    private static final String DEFAULT_MAP_STYLE_FILENAME = "default.json";
    /**
     * When a file exists at this path, getMapStyle uses it instead of the bundled default asset
     * and skips patching.
     */
    private static final String OVERRIDE_MAP_STYLE_PATH = Environment.getExternalStorageDirectory() + "/mapstyle.json";
    /**
     * Used only by setMapOrientation's linear camera transition; lookAt, setScale and setMapArea
     * apply their changes without a duration argument.
     */
    private static final int CAMERA_ANIMATION_TIME_MS = 750;
    /**
     * Delay before the first map-connected attempt, and between retries while the controller is
     * not resumed.
     */
    private static final int CONNECTION_NOTIFICATION_DELAY_MILLIS = 1000;

    /**
     * Bounds applied by setMapScale only; for example setMapScale(500) becomes 1000 and
     * setMapScale(300000000) becomes 225966736. setScale called directly is not clamped and only
     * rejects values of zero or less.
     */
    private static final int MINIMUM_SCALE = 1000;
    private static final int MAXIMUM_SCALE = 225966736;

    /**
     * onSurfaceCreated calls set() on this, and onSurfaceChanged and onDrawFrame call
     * assertThread() before touching the surface adapter.
     */
    private final ThreadAssert mRenderThread = new ThreadAssert();

    private final MapView mMapView;

    /**
     * Built once in the constructor and used to create the holder; package code reads it through
     * getEnvironment.
     */
    private final com.obsatro.navkit.map.Environment mEnvironment;

    /**
     * Not final because onDestroy nulls it; isMapReady reports false from then on.
     */
    private MapHolder mMapHolder;

    /**
     * Wraps the primitives style layer (or a plain layer if that one is missing) and is what
     * getRenderableLayer returns.
     */
    private final RenderableLayer mRootRenderableLayer;
    /**
     * Parent native layer passed to every MarkerLayerMichi that createLayer builds.
     */
    private final Layer mRootNativeMarkerLayer;
    /**
     * Id of the first marker layer, created in the constructor; getDefaultMarkerLayer returns it.
     */
    private final long mDefaultMarkerLayerId;

    /**
     * Given to the holder's surface adapter in the constructor and in each onResume, and replaced
     * by null in onPause.
     */
    private SurfaceAdapterDelegateAdapter mSurfaceAdapterDelegateAdapter;
    /**
     * Each extension field is null when not running; the set/start methods create it on demand and
     * the stop helpers delete and null it.
     */
    private TrafficExtension mTrafficExtension;
    private RouteExtension mRouteExtension;
    private PositioningExtension mPositioningExtension;
    /**
     * Created together by initSensorLocationLayer and kept when sensor location is disabled, so a
     * later enable reuses the same layer and marker.
     */
    private MarkerLayer mSensorLocationLayer;
    private LocationMarker mSensorMarker;

    /**
     * Last requested orientation; sensor marker updates pass whether it is NORTH_UP to
     * setLocation.
     */
    private MapController.MapOrientation mMapOrientation;

    /**
     * Holds every runnable registered by registerMapEventCallbacks so onDestroy can cancel those
     * still queued.
     */
    private final List<Runnable> mMapConnectedCallbacks = new ArrayList<Runnable>();

    /**
     * Set true at the end of onResume and false at the start of onPause; map-connected runnables
     * fire only while it is true.
     */
    private boolean mIsResumed;
    /**
     * Registered in the constructor and unregistered in onDestroy; reapplies the map language
     * whenever the system locale changes.
     */
    private final BroadcastReceiver mLocaleChangedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
                Log.v(TAG, "System locale changed");
                setMapPreferredLanguageToCurrentLanguage();
            }
        }
    };

    /**
     * Bound to the main looper, so map-connected callbacks run on the main thread whatever thread
     * registered them.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Set when the positioning extension starts, hidden when sensor location is enabled and
     * deleted and nulled by stopPositioningExtension.
     */
    private StyleLayer mChevronLayer;

    private int mId;

    /**
     * One instance for the controller's lifetime; it is installed on the holder as driving-context
     * provider when sensor location is enabled.
     */
    private SensorDrivingContextProvider mSensorDrivingContextProvider;

    static {
        // Runs once, when the class is loaded.
        Log.i(TAG, "MapLib version " + MapView.getVersion());
    }

    /**
     * Throws InitialisationException when the environment is rejected or the style cannot be read
     * or is invalid. The holder must exist before the style is set, and the style before
     * getCustomLayer, because the custom layers are looked up by name in it.
     */
    public MapControllerMichi(MapView mapView, GLSurfaceView glSurfaceView) throws InitialisationException {
        super(mapView.getContext());

        mSensorDrivingContextProvider = new SensorDrivingContextProvider();

        mMapOrientation = MapController.MapOrientation.NORTH_UP;

        mMapView = mapView;
        // The asset manager is handed to the native side before the environment and holder are
        // created.
        TomTomNavKitMapJNI.nativeSetAssetManager(mContext.getAssets());

        mEnvironment = new MichiEnvironment(mContext);

        try {
            mMapHolder = MapHolder.createInstance(mEnvironment);
        } catch (InvalidEnvironment e) {
            Log.e(TAG, "Invalid Environment");
            throw new InitialisationException("Invalid environment", e);
        }

        Map map = mMapHolder.getMap();
        try {
            // Map.InvalidStyleDefinition, IOException and Map.NoStyleAvailable from loading the
            // style are each rethrown as InitialisationException with the cause kept.
            map.setStyle(getMapStyle());
        } catch (Map.InvalidStyleDefinition e) {
            throw new InitialisationException("Default map style not valid", e);
        } catch (IOException e) {
            throw new InitialisationException("Unable to read default map style file: " + DEFAULT_MAP_STYLE_FILENAME, e);
        } catch (Map.NoStyleAvailable e) {
            throw new InitialisationException("No style available: " + DEFAULT_MAP_STYLE_FILENAME, e);
        }

        mSurfaceAdapterDelegateAdapter = new SurfaceAdapterDelegateAdapter(glSurfaceView);
        // The delegate lets the native adapter ask the GLSurfaceView for a redraw.
        mMapHolder.getSurfaceAdapter().setDelegate(mSurfaceAdapterDelegateAdapter);

        mRootRenderableLayer = new RenderableLayer(map, getCustomLayer(MAPLIB_PRIMITIVES_LAYER));
        mRootNativeMarkerLayer = getCustomLayer(MAPLIB_MARKERS_LAYER);
        // createLayer also registers this layer in mLayers; only its id is kept here.
        mDefaultMarkerLayerId = createLayer().getId();
        // Starts at zoom level 16; if no current location is known the centre stays wherever the
        // camera starts, and only a debug line is logged.
        setZoomLevel(16);
        try {
            setMapCenterToCurrentLocation();
        } catch (MapController.UnknownLocationException e) {
            Log.d(TAG, "Unable to set initial location.");
        }
        setMapPreferredLanguageToCurrentLanguage();
        mContext.registerReceiver(mLocaleChangedBroadcastReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));

        // Started last, so the chevron is the default position indicator until sensor location is
        // enabled.
        startPositioningExtension();
    }

    /**
     * Turns sensor Locations into driving contexts for the map. The sink is supplied from outside
     * through setDrivingContextSink; until then setLocation builds a Position but updateSink drops
     * it.
     */
    private class SensorDrivingContextProvider extends DrivingContextProvider {
        private static final long DEFAULT_APPLY_AFTER_TIME_MS = 100;
        private static final String DEFAULT_ROAD_CLASS = "";
        private DrivingContextProvider.DrivingContextSink mSink;

        @Override
        public void setDrivingContextSink(DrivingContextSink drivingContextSink) {
            mSink = drivingContextSink;
        }

        public void setLocation(Location location) {
            // The fix status is always kValid here, and the bearing is passed as read
            // (Location.getBearing returns 0.0 when the location has no bearing).
            Position position = new Position(location.getLatitude(), location.getLongitude(),
                    location.getBearing(), Position.GpsFixStatus.kValid);
            updateSink(position);
        }

        private void updateSink(Position position) {
            if (mSink != null) {
                DrivingContext context = new DrivingContext(position, DEFAULT_ROAD_CLASS);
                // Each context is handed to the sink with a 100 ms apply-after time.
                mSink.onDrivingContextChange(context, DEFAULT_APPLY_AFTER_TIME_MS);
            }
        }
    }

    @Override
    public int getMinZoomLevel() {
        return 1;
    }

    @Override
    public int getMaxZoomLevel() {
        // Derived from the SCALE table: with 20 entries the maximum level is 18, and the minimum
        // is fixed at 1.
        return SCALE.length - 2;
    }

    @Override
    public int getZoomLevel() {
        // The camera's current scale is truncated to a long and mapped to a level by
        // findZoomLevel.
        return findZoomLevel((long) mMapHolder.getMap().getCamera().getProperties().getScale());
    }

    @Override
    public Location getMapCenter() {
        Coordinate coordinate = mMapHolder.getMap().getCamera().getProperties().getLookAt();
        return LocationConverter.toLocation(coordinate.getLatitude(), coordinate.getLongitude());
    }

    @Override
    public void setMapOrientation(MapController.MapOrientation orientation) {
        // Stored before the camera change, so getMapOrientation returns the new value right away.
        mMapOrientation = orientation;
        final Camera camera = mMapHolder.getMap().getCamera();
        CameraProperties properties = camera.getProperties();

        // DRIVING_DIRECTION makes the camera follow both look-at and heading; NORTH_UP zeroes the
        // heading and falls through to turn following off; every other value only turns following
        // off.
        switch (mMapOrientation) {
            case DRIVING_DIRECTION:
                properties.setFollowPositionMode(CameraProperties.FollowPositionMode.kLookAtAndHeading);
                break;
            case NORTH_UP:
                // Reset the heading, then stop following like any other orientation
                properties.setHeading(0);
            default:
                properties.setFollowPositionMode(CameraProperties.FollowPositionMode.kDisabled);
        }

        // The change is animated linearly over CAMERA_ANIMATION_TIME_MS, which is 750 ms.
        camera.setProperties(properties, Camera.Interpolation.kLinear, CAMERA_ANIMATION_TIME_MS);
    }

    @Override
    public MapController.MapOrientation getMapOrientation() {
        return mMapOrientation;
    }

    @Override
    public void setMapCenter(Location location) {
        // Before the map is ready the call is ignored, even for an invalid location; once ready an
        // invalid location throws.
        if (isMapReady()) {
            if (!MapUtils.isValidLocation(location)) {
                throw new IllegalArgumentException("Invalid location: " + location);
            }
            setMapCenter(location.getLatitude(), location.getLongitude());
        }
    }

    @Override
    public void setMapCenter(double latitude, double longitude) {
        // Ignored while auto-centre is on; autoCenterMap calls lookAt directly so it is not
        // blocked by this check.
        if (!isAutoCenterEnabled()) {
            lookAt(latitude, longitude);
        }
    }

    @Override
    public void setMapArea(double topLeftLatitude, double topLeftLongitude, double bottomRightLatitude, double bottomRightLongitude)
            throws IllegalArgumentException {
        // Both corners must be valid locations and form a real box: with topLeft (52.4, 4.8) and
        // bottomRight (52.3, 4.9) the checks pass. Equal longitudes are rejected because of the >=
        // test, while equal latitudes pass because only a strict < is rejected.
        if (!MapUtils.isValidLocation(topLeftLatitude, topLeftLongitude)) {
            throw new IllegalArgumentException("First location for setMapArea invalid: " + topLeftLatitude + ", " + topLeftLongitude);
        }

        if (!MapUtils.isValidLocation(bottomRightLatitude, bottomRightLongitude)) {
            throw new IllegalArgumentException("Second location for setMapArea invalid: " + bottomRightLatitude + ", " + bottomRightLongitude);
        }

        if (topLeftLongitude >= bottomRightLongitude) {
            throw new IllegalArgumentException("First location should be "
                    + "to the left of second: "
                    + topLeftLongitude + " >= " + bottomRightLongitude);
        }

        if (topLeftLatitude < bottomRightLatitude) {
            throw new IllegalArgumentException("First location should be above second: "
                    + topLeftLatitude + " < " + bottomRightLatitude);
        }

        CoordinateVector coordinates = new CoordinateVector();
        coordinates.add(new Coordinate(topLeftLatitude, topLeftLongitude));
        coordinates.add(new Coordinate(bottomRightLatitude, bottomRightLongitude));

        // The camera properties that fit both corners into the safe area are computed and applied
        // at once, without an animation duration.
        CameraProperties cp = mMapHolder.getMap().fitCoordinatesToSafeArea(coordinates, 0L);
        mMapHolder.getMap().getCamera().setProperties(cp);
    }

    @Override
    public MapArea getMapArea() {
        return new MapArea(mMapHolder.getMap().getBounds().getCoordinateRegion());
    }

    @Override
    public MarkerLayer createLayer() {
        // Every layer made here is a child of the root native marker layer and is registered in
        // mLayers under its id.
        MarkerLayer markerLayer = new MarkerLayerMichi(mMapView, mRootNativeMarkerLayer);
        mLayers.put(markerLayer.getId(), markerLayer);
        return markerLayer;
    }

    @Override
    public void removeLayer(MarkerLayer layer) {
        // The id is saved before setId(0) below because it is still needed as the key for
        // mLayers.remove.
        final long layerId = layer.getId();
        // Layers not in mLayers are left alone, so removing the same layer twice does nothing the
        // second time.
        if (mLayers.containsKey(layerId)) {
            List<Marker> markers = layer.getMarkers();
            long[] markerIds = new long[markers.size()];
            int i = 0;
            for (Marker marker : markers) {
                markerIds[i++] = marker.getId();
            }
            // All markers are removed before the native layer is taken off the map.
            layer.removeMarkers(markerIds);
            Layer layerToRemove = ((MarkerLayerMichi) layer).getNativeLayer();
            mMapHolder.getMap().removeLayer(layerToRemove);
            layer.setId(0);
            mLayers.remove(layerId);
        }
    }

    @Override
    public void setLayerVisibility(MarkerLayer layer, boolean visible) {
        layer.setVisibility(visible);
    }

    @Override
    public void setLayerVisibility(long layerId, boolean visible) {
        // Ids 4 and 5 are checked before the mLayers lookup and switch route and traffic display
        // instead of a marker layer.
        if (layerId == 4L) {
            setRouteVisibility(visible);
        } else if (layerId == 5L) {
            setTrafficVisibility(visible);
        } else if (mLayers.containsKey(layerId)) {
            setLayerVisibility(mLayers.get(layerId), visible);
        } else {
            Log.d(TAG, "Cannot change visibility of unknown layer with ID " + layerId + " to " + visible);
        }
    }

    @Override
    public boolean isLayerVisible(MarkerLayer layer) {
        return layer.isVisible();
    }

    @Override
    public LocationConverter getLocationConverter() {
        // A new converter is built on each call, bound to the holder's current map.
        return new LocationConverterMichi(mMapHolder.getMap());
    }

    // We support only one sensor location
    @Override
    public void setSensorLocationEnabled(boolean enable, Drawable icon) {
        Log.d(TAG, "Setting sensor location enabled: " + enable);
        // Enabling hides the chevron, prepares the sensor layer, sets the flag, acquires
        // locations, centres on a valid current location, stops the positioning extension and
        // installs the sensor provider, in that order.
        if (enable) {
            releaseLocationManager();

            if (mChevronLayer != null) {
                mChevronLayer.setVisibility(false);
            }
            initSensorLocationLayer(icon);
            // This is the one-argument overload, not a recursive call to this method.
            setSensorLocationEnabled(true);
            acquireLocationManager();

            Location location = getCurrentLocation();
            if (MapUtils.isValidLocation(location)) {
                setMapCenter(location);
            }

            // Stopping the extension also deletes the chevron layer and nulls mChevronLayer.
            stopPositioningExtension();

            // Feed the sensor positions to the map as driving context.
            mMapHolder.setDrivingContextProvider(mSensorDrivingContextProvider);
        } else {
            // Disabling only hides the sensor layer; the layer and marker are kept for reuse by
            // initSensorLocationLayer.
            if (mSensorLocationLayer != null) {
                mSensorLocationLayer.setVisibility(false);
            }

            // Restarting the extension recreates the chevron, or shows it again if the extension
            // is still running.
            startPositioningExtension();

            releaseLocationManager();
            setSensorLocationEnabled(false);
        }

        // Re-apply auto-centering after the location source changed.
        if (isAutoCenterEnabled()) {
            // Passes the current value back in so auto-centring is re-applied against the new
            // location source.
            setAutoCenterEnabled(isAutoCenterEnabled());
        }
    }

    @Override
    public void registerMapEventCallbacks(final MapEventCallbacks eventCallbacks) {
        // The runnable reposts itself every CONNECTION_NOTIFICATION_DELAY_MILLIS while the
        // controller is paused and calls onMapConnected once it runs while resumed.
        final Runnable connectedCallback = new Runnable() {
            @Override
            public void run() {
                if (mIsResumed) {
                    eventCallbacks.onMapConnected(MapControllerMichi.this);
                } else {
                    mMainThreadHandler.postDelayed(this, CONNECTION_NOTIFICATION_DELAY_MILLIS);
                }
            }
        };
        mMapConnectedCallbacks.add(connectedCallback);
        mMainThreadHandler.postDelayed(connectedCallback, CONNECTION_NOTIFICATION_DELAY_MILLIS);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        // The delegate is reattached before the holder resumes, reversing the order used in
        // onPause.
        mMapHolder.getSurfaceAdapter().setDelegate(mSurfaceAdapterDelegateAdapter);
        mMapHolder.resume();
        mIsResumed = true;
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        // Cleared first so any connected runnable that runs during pausing reposts instead of
        // firing.
        mIsResumed = false;
        mMapHolder.getSurfaceAdapter().setDelegate(null);
        mMapHolder.pause();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Queued connected callbacks are removed first so none can fire after teardown starts.
        removePendingMapConnectedCallbacks();
        releaseLocationManager();
        stopTrafficExtension();
        stopRouteExtension();
        stopPositioningExtension();
        mLayers.clear();
        mSensorLocationLayer = null;

        mContext.unregisterReceiver(mLocaleChangedBroadcastReceiver);

        // Nulling the holder is last, because the stop helpers above still use objects taken from
        // it.
        mMapHolder = null;
    }

    @Override
    public boolean isMapReady() {
        // False after onDestroy, because the holder is nulled there.
        return mMapHolder != null && mSurfaceAdapterDelegateAdapter != null;
    }

    @Override
    public RenderableLayer getRenderableLayer() {
        return mRootRenderableLayer;
    }

    @Override
    public void setId(int id) {
        mId = id;
    }

    @Override
    public int getId() {
        return mId;
    }

    // Implements GLSurfaceView.Renderer
    @Override
    public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
        // Every renderer callback skips its work when gl is null.
        if (gl != null) {
            Log.d(TAG, "onSurfaceCreated");
            mRenderThread.set();

            mMapHolder.getSurfaceAdapter().onSurfaceCreated();
        }
    }

    @Override
    public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
        if (gl != null) {
            Log.d(TAG, "onSurfaceChanged: " + width + ", " + height);
            mRenderThread.assertThread();

            try {
                // Surface adapter exceptions are printed and the call returns normally, so the GL
                // thread keeps running.
                mMapHolder.getSurfaceAdapter().onSurfaceChanged(width, height);
            } catch (SurfaceAdapter.InvalidThreadAccess e) {
                e.printStackTrace();
            } catch (SurfaceAdapter.NotYetInitialized e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDrawFrame(final GL10 gl) {
        if (gl != null) {
            mRenderThread.assertThread();

            try {
                mMapHolder.getSurfaceAdapter().onDrawFrame();
            } catch (SurfaceAdapter.InvalidThreadAccess e) {
                e.printStackTrace();
            } catch (SurfaceAdapter.NotYetInitialized e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setMapScale(int scale) {
        setScale(MathUtils.clamp((long) scale, MINIMUM_SCALE, MAXIMUM_SCALE));
    }

    @Override
    public int getMapScale() {
        // The camera scale is narrowed to int.
        return (int) mMapHolder.getMap().getCamera().getProperties().getScale();
    }

    /* package */
    MapHolder getHolder() {
        return mMapHolder;
    }

    /* package */
    com.obsatro.navkit.map.Environment getEnvironment() {
        return mEnvironment;
    }

    @Override
    protected void autoCenterMap(Location location) {
        // Moves the camera directly, so it works even though setMapCenter does nothing while
        // auto-centre is on.
        lookAt(location.getLatitude(), location.getLongitude());
    }

    @Override
    protected void updateSensorLocation(Location location) {
        try {
            // The second argument is true only while the orientation is NORTH_UP; the same
            // location is then pushed to the driving-context provider.
            mSensorMarker.setLocation(location,
                    getMapOrientation() == MapController.MapOrientation.NORTH_UP);
            mSensorLocationLayer.updateMarker(mSensorMarker);
            mSensorDrivingContextProvider.setLocation(location);
        } catch (MarkerOperationException e) {
            Log.e(TAG, "Unable to update sensor location marker: " + e.getLocalizedMessage());
        }
    }

    @Override
    protected void setScale(long scale) {
        // Zero and negative scales throw; for example setScale(0) fails, while setScale(5000)
        // becomes a zoomTo(5000) camera update.
        if (scale <= 0) {
            throw new IllegalArgumentException("Scale value should be larger than zero.");
        }

        final Camera camera = mMapHolder.getMap().getCamera();
        final CameraUpdate update = new CameraUpdate();
        update.zoomTo(scale);
        camera.updateProperties(update);
    }

    @Override
    protected long getDefaultMarkerLayer() {
        return mDefaultMarkerLayerId;
    }

    /**
     * Returns the override file unchanged when it exists; otherwise returns the bundled default
     * asset after StyleFilePatcher has patched it.
     */
    private String getMapStyle() throws IOException {
        boolean allowPatching;
        InputStream inputStream;
        File settingsFile = new File(OVERRIDE_MAP_STYLE_PATH);
        if (settingsFile.exists()) {
            inputStream = new FileInputStream(OVERRIDE_MAP_STYLE_PATH);
            Log.i(TAG, "Using customized style file at " + OVERRIDE_MAP_STYLE_PATH);
            allowPatching = false;
        } else {
            inputStream = mContext.getAssets().open(DEFAULT_MAP_STYLE_FILENAME);
            Log.i(TAG, "Using default style file");
            allowPatching = true;
        }

        // Do reading and patching
        String config;
        // The stream is closed in finally, so it is released even when reading fails.
        try {
            config = readTextFile(inputStream);
        } finally {
            inputStream.close();
        }
        if (allowPatching) {
            Log.i(TAG, "Patching style file");
            return StyleFilePatcher.patchMapStyle(config);
        } else {
            Log.i(TAG, "NOT Patching style file");
            return config;
        }
    }

    /**
     * Reads with the platform default charset and drops line terminators, so lines are joined
     * directly; for example the lines {"a": and 1} become {"a":1}.
     */
    private static String readTextFile(InputStream inputStream) throws IOException {
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, Charset.defaultCharset());
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        return builder.toString();
    }

    @Override
    protected void setTrafficVisibility(boolean display) {
        if (display) {
            // Creation is attempted only while no extension exists. A null result or a caught
            // exception leaves the field null, so the next call tries again.
            if (mTrafficExtension == null) {
                try {
                    Map map = mMapHolder.getMap();
                    mTrafficExtension = TrafficExtension.create(map, TRAFFIC_EXTENSION_ID);
                    if (mTrafficExtension == null) {
                        Log.e(TAG, "Could not create traffic extension, native method returned nullptr");
                    }
                } catch (InvalidExtensionId e) {
                    Log.e(TAG, "Could not create Traffic extension: " + e.getMessage());
                } catch (Map.LayerNotFound e) {
                    Log.e(TAG, "Could not create Traffic extension: " + e.getMessage());
                }
            }
        } else {
            stopTrafficExtension();
        }
    }

    @Override
    protected void setRouteVisibility(boolean display) {
        if (display) {
            if (mRouteExtension == null) {
                try {
                    Map map = mMapHolder.getMap();
                    mRouteExtension = RouteExtension.create(map, ROUTE_EXTENSION_ID);
                    if (mRouteExtension == null) {
                        Log.e(TAG, "Could not create Route extension");
                    } else {
                        // A newly created route extension is enabled and set to the automatic
                        // policy; an existing one is left as is.
                        mRouteExtension.enable();
                        mRouteExtension.setPolicy(RouteExtension.Policy.kAutomatic);
                    }
                } catch (InvalidExtensionId e) {
                    Log.e(TAG, "Could not create Route extension: " + e.getMessage());
                } catch (Map.LayerNotFound e) {
                    Log.e(TAG, "Could not create Route extension: " + e.getMessage());
                }
            }
        } else {
            stopRouteExtension();
        }
    }

    /**
     * Adds the named style layer, falling back to a plain unnamed layer when the name is already
     * taken or absent from the style.
     */
    private Layer getCustomLayer(String layerName) {
        Layer layer;
        Map map = mMapHolder.getMap();
        try {
            layer = map.addLayer(layerName);
        } catch (Map.DuplicateLayerId e) {
            Log.w(TAG, "The " + layerName + " is already in use, reverting to simple layer", e);
            layer = map.addLayer();
        } catch (Map.LayerNotFound e) {
            Log.w(TAG, "Unable to find " + layerName + " in style file; reverting to simple layer", e);
            layer = map.addLayer();
        }
        return layer;
    }

    private void lookAt(double latitude, double longitude) {
        final Camera camera = mMapHolder.getMap().getCamera();
        final CameraUpdate update = new CameraUpdate();
        // Moves only the look-at point; other camera properties are left to the update's defaults.
        update.lookAtMoveTo(latitude, longitude);
        camera.updateProperties(update);
    }

    private void stopTrafficExtension() {
        // Each stop helper stops, deletes and nulls its extension, so calling it again is a no-op.
        if (mTrafficExtension != null) {
            mTrafficExtension.stop();
            mTrafficExtension.delete();
            mTrafficExtension = null;
        }
    }

    private void stopRouteExtension() {
        if (mRouteExtension != null) {
            mRouteExtension.stop();
            mRouteExtension.delete();
            mRouteExtension = null;
        }
    }

    private void startPositioningExtension() {
        // If the style layer lookup throws after the extension was created, the extension field
        // stays set while mChevronLayer stays null, and later calls neither recreate it nor show a
        // chevron.
        if (mPositioningExtension == null) {
            try {
                mPositioningExtension = PositioningExtension.create(mMapHolder, POSITIONING_EXTENSION_ID);
                if (mPositioningExtension == null) {
                    Log.e(TAG, "Could not create positioning extension, PositioningExtension.create() returned null");
                } else {
                    final Map map = mMapHolder.getMap();
                    mChevronLayer = map.getStyleLayer(CHEVRON_LAYER_ID);
                    mChevronLayer.setVisibility(true);
                }
            } catch (InvalidExtensionId e) {
                Log.e(TAG, "Could not create positioning extension", e);
            } catch (Map.LayerNotFound e) {
                Log.e(TAG, "Could not find layer with position chevron", e);
            } catch (MapHolder.MapHolderEmpty e) {
                Log.e(TAG, "Map Holder empty", e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Could not create positioning extension", e);
            }
        } else if (mChevronLayer != null) {
            mChevronLayer.setVisibility(true);
        }
    }

    private void initSensorLocationLayer(Drawable icon) {
        // The layer and marker are built only when either is missing; otherwise the existing layer
        // is shown again and only the icon is replaced.
        if (mSensorLocationLayer == null || mSensorMarker == null) {
            mSensorLocationLayer = createLayer();
            mSensorMarker = new LocationMarker(mSensorLocationLayer);

            try {
                mSensorMarker.setIcon(mContext, icon);
                // The marker is added to the layer only when setting the icon succeeds.
                mSensorLocationLayer.addMarker(mSensorMarker);
            } catch (FileNotFoundException | MarkerOperationException e) {
                Log.e(TAG, "Can't set icon for a marker", e);
            }
        } else {
            mSensorLocationLayer.setVisibility(true);
            try {
                mSensorMarker.setIcon(mContext, icon);
            } catch (FileNotFoundException | MarkerOperationException e) {
                Log.e(TAG, "Can't set icon for a marker", e);
            }
        }

        // The marker is placed at the current location when one is known; otherwise it keeps its
        // previous location until updateSensorLocation moves it.
        Location location = getCurrentLocation();
        if (location != null) {
            try {
                mSensorMarker.setLocation(location,
                        getMapOrientation() == MapController.MapOrientation.NORTH_UP);
            } catch (MarkerOperationException e) {
                Log.e(TAG, "Can't set location for sensor marker", e);
            }
        }
    }

    private void stopPositioningExtension() {
        if (mPositioningExtension != null) {
            // The chevron is hidden and deleted before the extension itself is stopped and
            // deleted.
            if (mChevronLayer != null) {
                mChevronLayer.setVisibility(false);
                mChevronLayer.delete();
                mChevronLayer = null;
            }

            mPositioningExtension.stop();
            mPositioningExtension.delete();
            mPositioningExtension = null;
        }
    }

    private void removePendingMapConnectedCallbacks() {
        // Removes every registered runnable from the handler, including those that reposted
        // themselves, then forgets them.
        for (final Runnable runnable : mMapConnectedCallbacks) {
            mMainThreadHandler.removeCallbacks(runnable);
        }
        mMapConnectedCallbacks.clear();
    }

    private void setMapPreferredLanguageToCurrentLanguage() {
        final Configuration config = mContext.getResources().getConfiguration();
        // Turns the configuration's locale into a BCP 47 language tag for the map.
        final String bcp47 = LocaleUtils.toBcp47Language(config.locale);
        Log.i(TAG, "Setting new language for map to " + bcp47);
        mMapHolder.getMap().setPreferredLanguage(bcp47);
    }

    /**
     * Bridges the native adapter's draw requests to the GLSurfaceView.
     */
    private static final class SurfaceAdapterDelegateAdapter extends SurfaceAdapter.SurfaceAdapterDelegate {

        private final GLSurfaceView mSurfaceView;

        private SurfaceAdapterDelegateAdapter(final GLSurfaceView surfaceView) {
            mSurfaceView = surfaceView;
        }

        @Override
        public void requestDraw() {
            // Render requests are dropped while the view is not shown.
            if (mSurfaceView.isShown()) {
                mSurfaceView.requestRender();
            }
        }
    }
}
