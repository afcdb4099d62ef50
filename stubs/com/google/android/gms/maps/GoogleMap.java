// Stand-in for com.google.android.gms.maps.GoogleMap of Google Maps for Android (play-services-maps, not served by any registry).
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a MapView. There are no tiles: the view shows the style's base colour only. The map
 * keeps what the app places on it in the fields below, applies camera moves at once, and calls
 * the app's listeners: the camera listener after each move (posted to the main thread, as the SDK
 * does), the click listeners on taps and long presses on the view, the my-location listener on
 * each fix while the my-location layer is on and the view is running.
 */
public class GoogleMap {
    /** The view's colour with no style, and the radius in dp within which a tap hits a marker. */
    private static final int DEFAULT_COLOR = 0xFFE8EAED;
    private static final float MARKER_HIT_DP = 24.0f;

    private final MapView mView;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings(this);
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), WebMercator.MIN_ZOOM, 0, 0);

    /** What the app has placed, oldest first; remove() on an object takes it out. The host reads them. */
    public final List<Marker> markers = new ArrayList<Marker>();
    public final List<Circle> circles = new ArrayList<Circle>();
    public final List<Polygon> polygons = new ArrayList<Polygon>();
    public final List<Polyline> polylines = new ArrayList<Polyline>();
    private int mPolylinesAdded = 0;

    /** The style in force, null for the default look. */
    public MapStyleOptions style;
    boolean indoorEnabled = true;
    boolean trafficEnabled = false;
    boolean myLocationEnabled = false;
    /** The last fix of the my-location layer, or null. */
    Location myLocation;
    private boolean mRunning = false;
    private boolean mListening = false;

    private OnMyLocationChangeListener mMyLocationChangeListener;
    private OnMapClickListener mMapClickListener;
    private OnMapLongClickListener mMapLongClickListener;
    private OnMyLocationButtonClickListener mMyLocationButtonClickListener;
    private OnCameraChangeListener mCameraChangeListener;
    private OnMarkerClickListener mMarkerClickListener;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
            if (mMyLocationChangeListener != null) {
                mMyLocationChangeListener.onMyLocationChange(location);
            }
        }
    };

    GoogleMap(MapView view) {
        mView = view;
        mView.setBackgroundColor(DEFAULT_COLOR);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        return circle;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, polygons);
        polygons.add(polygon);
        return polygon;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, "pl" + mPolylinesAdded++, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    /**
     * Zoom is kept between 2 and 21.
     */
    public void moveCamera(CameraUpdate update) {
        CameraPosition p = update.apply(mCamera, mView.getWidth(), mView.getHeight(), density());
        float zoom = Math.max(WebMercator.MIN_ZOOM, Math.min(WebMercator.MAX_ZOOM, p.zoom));
        mCamera = zoom == p.zoom ? p : new CameraPosition(p.target, zoom, p.tilt, p.bearing);
        final CameraPosition moved = mCamera;
        mMain.post(new Runnable() {
            @Override
            public void run() {
                if (mCameraChangeListener != null) {
                    mCameraChangeListener.onCameraChange(moved);
                }
            }
        });
    }

    /**
     * There is nothing to animate: the camera moves at once.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /**
     * Returns false, leaving the style as it was, when the JSON is not an array of styling rules.
     * The colour of a rule for the whole geometry becomes the view's colour; null restores the
     * default look.
     */
    public boolean setMapStyle(MapStyleOptions options) {
        int color = DEFAULT_COLOR;
        if (options != null) {
            try {
                JSONArray rules = new JSONArray(options.getJson());
                for (int i = 0; i < rules.length(); i++) {
                    JSONObject rule = rules.getJSONObject(i);
                    JSONArray stylers = rule.getJSONArray("stylers");
                    if (!rule.has("featureType") && "geometry".equals(rule.optString("elementType"))) {
                        for (int j = 0; j < stylers.length(); j++) {
                            String c = stylers.getJSONObject(j).optString("color", "");
                            if (c.length() > 0) {
                                color = Color.parseColor(c);
                            }
                        }
                    }
                }
            } catch (JSONException | IllegalArgumentException e) {
                return false;
            }
        }
        style = options;
        mView.setBackgroundColor(color);
        return true;
    }

    public void setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    /**
     * Turning the layer on needs a location permission, else SecurityException, as in the SDK.
     */
    public void setMyLocationEnabled(boolean enabled) {
        Context context = mView.getContext();
        if (enabled
                && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
        updateLocationFeed();
        showMyLocationButton();
    }

    /**
     * Draws the view into a bitmap and hands it over on the main thread; null while the view has
     * no size.
     */
    public void snapshot(final SnapshotReadyCallback callback) {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                if (mView.getWidth() > 0 && mView.getHeight() > 0) {
                    bitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
                    mView.draw(new Canvas(bitmap));
                }
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        mMyLocationChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mMapLongClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        mMyLocationButtonClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    /**
     * A tap within 24 dp of a visible marker clicks the topmost such marker; unless its listener
     * returns true, the camera then moves to it, the SDK's default. Any other tap clicks the map.
     */
    void onTap(float x, float y) {
        float radius = MARKER_HIT_DP * density();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (!marker.isVisible()) {
                continue;
            }
            float[] p = toScreen(marker.getPosition());
            if (Math.hypot(p[0] - x, p[1] - y) <= radius) {
                if (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(marker)) {
                    animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                }
                return;
            }
        }
        if (mMapClickListener != null) {
            mMapClickListener.onMapClick(fromScreen(x, y));
        }
    }

    void onLongPress(float x, float y) {
        if (mMapLongClickListener != null) {
            mMapLongClickListener.onMapLongClick(fromScreen(x, y));
        }
    }

    /**
     * Unless the listener returns true, the camera moves to the last fix, the SDK's default.
     */
    void onMyLocationButton() {
        if (mMyLocationButtonClickListener != null && mMyLocationButtonClickListener.onMyLocationButtonClick()) {
            return;
        }
        if (myLocation != null) {
            animateCamera(CameraUpdateFactory.newLatLng(new LatLng(myLocation.getLatitude(), myLocation.getLongitude())));
        }
    }

    /**
     * The view is running from onCreate or onResume to onPause or onDestroy; fixes are taken only
     * then.
     */
    void setRunning(boolean running) {
        mRunning = running;
        updateLocationFeed();
    }

    void showMyLocationButton() {
        mView.showMyLocationButton(myLocationEnabled && mUiSettings.myLocationButton);
    }

    private void updateLocationFeed() {
        LocationManager lm = (LocationManager) mView.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return;
        }
        boolean listen = myLocationEnabled && mRunning;
        try {
            if (listen && !mListening) {
                for (String provider : lm.getProviders(true)) {
                    if (LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {
                        lm.requestLocationUpdates(provider, 1000L, 0.0f, mLocationListener, Looper.getMainLooper());
                    }
                }
            } else if (!listen && mListening) {
                lm.removeUpdates(mLocationListener);
            }
            mListening = listen;
        } catch (SecurityException e) {
            mListening = false;
        }
    }

    private float density() {
        return mView.getResources().getDisplayMetrics().density;
    }

    /**
     * Screen pixel of a point: the camera target is the view's centre and the bearing points up.
     * Tilt is not drawn.
     */
    private float[] toScreen(LatLng point) {
        double world = WebMercator.worldPixels(mCamera.zoom, density());
        double dx = WebMercator.x(point.longitude) - WebMercator.x(mCamera.target.longitude);
        dx = ((dx + 0.5) % 1.0 + 1.0) % 1.0 - 0.5;
        dx *= world;
        double dy = (WebMercator.y(point.latitude) - WebMercator.y(mCamera.target.latitude)) * world;
        double b = Math.toRadians(mCamera.bearing);
        double sx = dx * Math.cos(b) + dy * Math.sin(b);
        double sy = -dx * Math.sin(b) + dy * Math.cos(b);
        return new float[]{(float) (mView.getWidth() / 2.0 + sx), (float) (mView.getHeight() / 2.0 + sy)};
    }

    private LatLng fromScreen(float x, float y) {
        double world = WebMercator.worldPixels(mCamera.zoom, density());
        double sx = x - mView.getWidth() / 2.0;
        double sy = y - mView.getHeight() / 2.0;
        double b = Math.toRadians(mCamera.bearing);
        double dx = sx * Math.cos(b) - sy * Math.sin(b);
        double dy = sx * Math.sin(b) + sy * Math.cos(b);
        double wx = WebMercator.x(mCamera.target.longitude) + dx / world;
        double wy = Math.max(0.0, Math.min(1.0, WebMercator.y(mCamera.target.latitude) + dy / world));
        return new LatLng(WebMercator.latitude(wy), WebMercator.longitude(wx));
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }
}
