/*
 * Wraps a Google Maps MapView inside the host Activity, which it casts to web for callbacks such
 * as saveMap, setFakeGPS, Loading, processSearch and processJobMarker. The constructor runs
 * onCreate, which wires the buttons, the search field and optional Places autocomplete and
 * requests the map asynchronously; onMapReady then stores the GoogleMap, registers the listeners
 * and places the first camera. The camera follows either the device fix or the TL marker, chosen
 * by the mTracking and mTLTracking flags that buttons, gestures and marker updates keep switching.
 * Delayed work goes through one Handler and one Runnable keyed by mTaskItem, and text search runs
 * a geocode request through DownloadTask and ParserTask. Job markers, address markers, zone
 * polygons and route polylines are kept in lists so each group can be removed on its own.
 */
package com.map.gmap;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.directions.DirectionsAsyncTask;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.map.MapControl;
import com.map.MapMarker;
import com.mk.fragments.TransparentPanel;
import com.mk.utils.Watcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import mkc.drivelinq.R;
import mkc.drivelinq.config.zones.GeoPoint;
import mkc.drivelinq.config.zones.ZoneGrid;
import mkc.drivelinq.config.zones.ZoneStructure;
import mkc.drivelinq.web;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the map-ready callback for MapView.getMapAsync; the GoogleApiClient connection callbacks
 * below only log or show a toast.
 */
public class GMapControl implements OnMapReadyCallback, GoogleApiClient.OnConnectionFailedListener, GoogleApiClient
        .ConnectionCallbacks {
    /**
     * Log tag for the Places and connection messages; other logs use literal tags.
     */
    private static final String TAG = "GMap Search";
    /**
     * Null until onMapReady runs; most public methods dereference it directly, so callers can
     * check isReady first.
     */
    private GoogleMap map;

    /**
     * Starting restriction rectangle for autocomplete; initGooglePlaces and setSearchBounds
     * replace it with a box of one degree on each side of the camera target. Being static, it is
     * shared by every instance.
     */
    private static RectangularBounds BOUNDS = RectangularBounds.newInstance(new LatLng(20.494335, -127.98633), new LatLng(48.355522, -53.459327));
    /**
     * Created by the first showTL call with non-zero coordinates and afterwards only moved with
     * setPosition.
     */
    private Marker mTL = null;
    /**
     * At most one circle exists at a time: showOffer removes the previous one before adding, and
     * hideOffer removes it and sets this back to null.
     */
    private Circle mOffer = null; //Offer Circle Marker

    /**
     * Written by the marker click listener when a clicked marker's title matches an address or job
     * marker.
     */
    private Marker mLastSelectedMarker = null;
    /**
     * Bounds of the current job markers plus the camera target, built by showJobMarkers and reset
     * by clearJobMarkers; setMapViewToAllMarkers only fits to it while it is non-null and
     * auto-center is off.
     */
    private LatLngBounds mBounds = null;

    /**
     * Job markers from showJobMarkers; their titles are also what the marker click listener
     * compares against.
     */
    private ArrayList<Marker> mMarks = new ArrayList<Marker>();
    /**
     * One entry per drawn zone, so the zone layer can be hidden, captioned or removed as a group.
     */
    private ArrayList<PolygonEx> mPols = new ArrayList<PolygonEx>();

    /**
     * Markers added for geocode results; cleared before each new result set is drawn.
     */
    private ArrayList<Marker> mAddrMarks = new ArrayList<Marker>();

    private Button mSearchButton;
    private Button mMenuButton;
    private ToggleButton mBtnMapControl;
    private ToggleButton mBtnTLControl;
    /**
     * The popup and its child views are looked up once in initPopup; if that lookup fails they
     * stay null.
     */
    private TransparentPanel popup = null;
    private ImageView imgView = null;
    private TextView txtCaption = null;
    private TextView txtContent = null;
    private Animation animShow, animHide;
    private Button mNavButton = null;

    /**
     * Read from a preference bit in onCreate; when true and the fix reports movement,
     * moveToLocation turns the camera to the travel bearing.
     */
    private boolean mMapUpToDirect = true;
    /**
     * Auto-center on the device fix. Any zoom change, a map tap, a long press, a search result or
     * an offer switches it off; the toggle button, the my-location button and clearJobMarkers
     * switch it on.
     */
    private boolean mTracking = true;

    /**
     * Zoom used when showOffer frames the offer circle.
     */
    private static float OFFER_ZOOM_LEVEL = 14.5f;
    /**
     * Zone captions are visible only while the camera zoom is strictly greater than this value.
     */
    private static float CAPTION_ZOOM_LEVEL = 12.0f;
    /**
     * Zoom loaded from preferences by getMapZoom; it is the zoom restored when tracking resumes
     * from far out and the upper limit when fitting job markers.
     */
    private float defaultZoom = 16.0f;
    /**
     * Zoom used for the signature snapshot camera.
     */
    private float StreetZoom = 16.0f;
    /**
     * Last zoom seen; the camera change listener compares against it to tell a zoom change from a
     * pan.
     */
    private float CurrZoom = 16.0f;

    /**
     * Last device fix, null until the first location callback; it is updated on every fix even
     * while tracking is off so tracking can resume at once.
     */
    LatLng myLatLng = null;

    private Activity mParent = null;
    /**
     * When true, the camera follows the TL marker and device fixes no longer move it.
     */
    private boolean mTLTracking = false;

    private TextView mSearchText;
    private MapView mMapView;

    /**
     * Built on the thread that constructs this object and used only to post mTask with a delay;
     * its handleMessage does nothing.
     */
    private Handler hRefresh = new Handler() {
        public void handleMessage(Message msg) {

        }
    };

    /**
     * Selects which branch mTask runs; timerReset overwrites it each time, so only the most
     * recently scheduled item is ever acted on.
     */
    private String mTaskItem = "";
    /**
     * Runs the single delayed job chosen by mTaskItem; each branch catches its own failures and
     * only logs them.
     */
    private Runnable mTask = new Runnable() {
        @Override
        public void run() {
            Log.i("GMapControl", "mTask:" + mTaskItem);
            if (mTaskItem.contains("popup:timeout")) {
                try {
                    hidePopup();
                } catch (Exception e) {
                    Log.e("GMapControl", "Failure:" + e.getMessage());
                }
            } else if (mTaskItem.contains("mapview:update")) {
                try {
                    MapViewUpdate();
                } catch (Exception e) {
                    Log.e("GMapControl", "Failure:" + e.getMessage());
                }
            } else if (mTaskItem.contains("mapview:snapshot")) {
                // The current camera is kept so both the success callback and the failure path can
                // put the view back after the snapshot.
                CameraPosition currCameraPos = map.getCameraPosition();
                try {
                    // Snapshot framing: the device position at StreetZoom, north up, tilted 30
                    // degrees.
                    CameraPosition cameraPos = new CameraPosition.Builder()
                            .target(myLatLng)
                            .zoom(StreetZoom)
                            .bearing(0)
                            .tilt(30)
                            .build();

                    map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPos));
                    if (map != null) {
                        // The snapshot is delivered asynchronously; the callback hides the map
                        // container, passes the bitmap with the parameters stored by snapshot() to
                        // the host, and restores the saved camera.
                        map.snapshot(new GoogleMap.SnapshotReadyCallback() {
                            @Override
                            public void onSnapshotReady(Bitmap snapshot) {
                                Visible(false);
                                ((web) mParent).saveMap(snapshot, sResp, ServiceTypeId, ServiceType, AddVia, Txt);
                                map.moveCamera(CameraUpdateFactory.newCameraPosition(currCameraPos));
                            }
                        });
                    }

                } catch (Exception e) {
                    // On failure the host still receives saveMap, with a null bitmap, and the
                    // camera is restored, so the host is not left waiting.
                    Visible(false);
                    ((web) mParent).saveMap(null, sResp, ServiceTypeId, ServiceType, AddVia, Txt);
                    map.moveCamera(CameraUpdateFactory.newCameraPosition(currCameraPos));
                    Log.e("GMapControl", "Failure:" + e.getMessage());
                }
            }
        }
    };

    private GoogleMap.OnMyLocationChangeListener myLocationChangeListener = new GoogleMap.OnMyLocationChangeListener() {
        @Override
        public void onMyLocationChange(Location location) {
            myLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            // Device fixes move the camera only while auto-center is on and TL tracking is off.
            if (mTracking == true && mTLTracking == false) {
                CurrZoom = map.getCameraPosition().zoom;
                // If the user had zoomed far out, the camera first jumps to the device at
                // defaultZoom; for example a zoom of 10 with defaultZoom 16 becomes 16, and
                // CurrZoom is updated so the camera listener sees no change.
                if (CurrZoom < 12.0f) {
                    CameraPosition cameraPos;
                    CurrZoom = defaultZoom;
                    cameraPos = new CameraPosition.Builder()
                            .target(myLatLng)
                            .zoom(CurrZoom)
                            .bearing(0)
                            .tilt(0)
                            .build();

                    map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPos));
                }
                // Recenters at CurrZoom; with the Location passed in, moveToLocation can also
                // apply the heading.
                moveToLocation(myLatLng, CurrZoom, location);
            }
        }
    };

    private GoogleMap.OnMapClickListener myMapClickListener = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            // A tap releases the search field's focus and stops auto-centering so the user can pan
            // freely.
            clearFocusFromSearch();
            setAutoCenter(false);
        }
    };

    private GoogleMap.OnMapLongClickListener myMapLongClickListener = new GoogleMap.OnMapLongClickListener() {
        @Override
        public void onMapLongClick(LatLng latLng) {
            ((web) mParent).setFakeGPS(latLng.latitude, latLng.longitude);
            setAutoCenter(false);
        }
    };

    private GoogleMap.OnMyLocationButtonClickListener myMapLocBtnListener = new GoogleMap
            .OnMyLocationButtonClickListener() {
        @Override
        public boolean onMyLocationButtonClick() {
            // Returning false lets the map's own my-location button behavior still run after
            // tracking is turned back on.
            setAutoCenter(true);
            return false;
        }
    };

    private GoogleMap.OnCameraChangeListener myMapCameraChangeListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            // Captions follow the caption zoom threshold on every camera move, pans included.
            Boolean myZoneLayerVisible = true;
            myZoneLayerVisible = cameraPosition.zoom > CAPTION_ZOOM_LEVEL;
            setZoneLayerCaptionsVisible(myZoneLayerVisible);
            // A change in zoom, whether made by the user or by code, turns auto-center off and
            // stores the new zoom; for example moving from 16 to 15 saves "15.0" under "mapzoom".
            // Pans leave tracking alone.
            if (CurrZoom != cameraPosition.zoom) {
                setAutoCenter(false);
                saveMapZoom(cameraPosition.zoom);
            }
            CurrZoom = cameraPosition.zoom;
        }
    };

    /**
     * Last geometry passed to setScreenSize (dp or pixels, depending on its last argument); used
     * to skip a relayout when nothing changed.
     */
    private int cx = 0, cy = 0, cw = 0, ch = 0;

    /**
     * True unless a preference bit disables it; decides between Places autocomplete and the plain
     * search field with a button.
     */
    boolean useAutocomplete = true;

    /**
     * Parent must be an instance of web, as it is cast to that type throughout. onCreate runs
     * immediately, so the views it looks up by id must already be in the Activity's layout;
     * otherwise its catch logs the failure and the rest of the wiring is skipped.
     */
    public GMapControl(Activity Parent) {
        mParent = Parent;
        onCreate();
    }

    /**
     * A single-slot scheduler: any pending mTask is removed before posting, so for example calling
     * showPopup and then postMapViewUpdate within 15 s replaces the popup timeout with the map
     * update.
     */
    private void timerReset(long ms, String Item) {
        mTaskItem = Item;
        if (hRefresh != null) {
            hRefresh.removeCallbacks(mTask);
            hRefresh.postDelayed(mTask, ms);
        }
    }

    /**
     * The zoom is stored as a string; a missing key yields "16.0". On a parse failure only
     * defaultZoom is reset to 16 and CurrZoom keeps its value.
     */
    public void getMapZoom() {
        try {
            SharedPreferences sp = mParent.getSharedPreferences(mParent.getPackageName(), Context.MODE_PRIVATE);
            defaultZoom = CurrZoom = (float) Double.parseDouble(sp.getString("mapzoom", "16.0"));
        } catch (Exception e) {
            defaultZoom = 16;
        }
    }

    /**
     * Called from the camera listener on each zoom change; commit writes synchronously and any
     * failure is ignored.
     */
    public void saveMapZoom(float zoom) {
        try {
            SharedPreferences sp = mParent.getSharedPreferences(mParent.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("mapzoom", String.valueOf(zoom));
            editor.commit();
        } catch (Exception e) {

        }
    }

    /**
     * Preferences hold long bitmasks; the result is true when any bit of Flag is set, and a
     * missing key reads as 0, giving false. Example: a stored mask of 0x00080020 with Flag
     * 0x00000020 gives true.
     */
    private boolean isEnabled(String Item, long Flag) {
        SharedPreferences prefs = mParent.getSharedPreferences(mParent.getPackageName(), Context.MODE_PRIVATE);
        long mask = prefs.getLong(Item, 0);
        return ((mask & Flag) != 0);
    }

    /**
     * With lc null, as in the button and TL paths, speed stays 0 and only the target changes. With
     * a fix reporting 5 m/s and mMapUpToDirect on, the camera is set to the fix at the given zoom,
     * rotated to the fix's bearing and flat.
     */
    private void moveToLocation(LatLng location, float zoom, Location lc) {
        float speed = 0.0f;
        float bearing = 0.0f;
        if (lc != null) {
            speed = lc.getSpeed();
            bearing = lc.getBearing();
        }
        // Location speed is in metres per second, so the heading is applied only above 0.2 m/s,
        // which keeps the view from spinning while the device stands still.
        if (mMapUpToDirect == true && speed > 0.2) {
            map.moveCamera(CameraUpdateFactory.newLatLng(location));
            CameraPosition cameraPos = new CameraPosition.Builder()
                    .target(location)
                    .zoom(zoom)
                    .bearing(bearing)
                    .tilt(0)
                    .build();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPos));
        } else {
            // Only the target moves here; zoom, bearing and tilt keep their current values.
            map.moveCamera(CameraUpdateFactory.newLatLng(location));
        }
    }

    /**
     * Either search view may be null depending on the autocomplete mode, so each is checked
     * separately.
     */
    private void clearFocusFromSearch() {
        if (mSearchText != null) {
            mSearchText.clearFocus();
        }
        if (mAutocompleteView != null) {
            mAutocompleteView.clearFocus();
        }
    }

    /**
     * Reads a Drawable from the app's assets; returns null when the asset cannot be opened.
     */
    private Drawable loadImage(String filename) {
        try {
            InputStream open = mParent.getAssets().open(filename);
            return Drawable.createFromStream(open, null);

        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Does nothing before the map is ready. Night mode loads the raw style resource and logs when
     * the map rejects it; day mode passes null, which restores the default map style.
     */
    public void setNightStyle(boolean isNight) {
        try {
            if (map == null) {
                return;
            }
            if (isNight == true) {
                boolean success = map.setMapStyle(MapStyleOptions.loadRawResourceStyle(mParent, R.raw.night));

                if (!success) {
                    Log.e("MapsActivityRaw", "Style parsing failed.");
                }
            } else {
                map.setMapStyle(null);
            }
        } catch (Resources.NotFoundException e) {
            Log.e("MapsActivityRaw", "Can't find style.", e);
        }
    }

    /**
     * Shows or removes the whole map container; GONE also makes showMessage skip its popup.
     */
    public void Visible(boolean visible) {
        View view = mParent.findViewById(R.id.mapcontainer);
        if (view != null) {
            view.setVisibility(visible == true ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Passes 0 as the last argument, so the values are treated as dp and scaled by the display
     * density.
     */
    public void setScreenSize(int x, int y, int w, int h) {
        setScreenSize(x, y, w, h, 0);
    }

    /**
     * Copy of the geometry taken by snapshot before it resizes the map for signature capture.
     */
    private int orgcx = 0, orgcy = 0, orgcw = 0, orgch = 0;

    /**
     * Zero width or height is ignored. When sResp0 is 0 the values are dp and each is multiplied
     * by density and rounded up (density 1.5 and w 161 gives ceil(241.5) = 242 px); otherwise they
     * are used as pixels. Each accepted call schedules a refit or snapshot 200 ms later, giving
     * the layout time to settle.
     */
    private void setScreenSize(int x, int y, int w, int h, int sResp0) {
        if (w == 0 || h == 0) {
            return;
        }
        try {

            FrameLayout.LayoutParams mapParameters;

            View view = mParent.findViewById(R.id.mapcontainer);
            // Unchanged geometry skips the relayout: the container is just shown, or for a
            // snapshot request the snapshot is scheduled directly.
            if (cx == x && cy == y && cw == w && ch == h) {
                if (sResp0 == 0) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    postMapViewUpdate(sResp0);
                }
                return;
            }
            Log.d("GMapControl", "setScreenSize: " + x + " " + y + " " + w + " " + h);
            cx = x;
            cy = y;
            cw = w;
            ch = h;
            // The container's layout params are cast to FrameLayout.LayoutParams; any failure in
            // this block lands in the catch and is only logged.
            mapParameters = (FrameLayout.LayoutParams) view.getLayoutParams();

            DisplayMetrics metrics = new DisplayMetrics();
            mParent.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float scale = metrics.density;

            if (sResp0 == 0) {
                mapParameters.leftMargin = (int) Math.ceil(x * scale);
                mapParameters.topMargin = (int) Math.ceil(y * scale);
                mapParameters.width = (int) Math.ceil(w * scale);
                mapParameters.height = (int) Math.ceil(h * scale);
            } else {
                mapParameters.leftMargin = x;
                mapParameters.topMargin = y;
                mapParameters.width = w;
                mapParameters.height = h;
            }
            Log.d("GMapControl", "mapParameters: " + mapParameters.leftMargin + " " + mapParameters.topMargin + " "
                    + mapParameters.width + " " + mapParameters.height);
            view.setLayoutParams(mapParameters);
            view.requestLayout();
            view.setVisibility(View.VISIBLE);
            postMapViewUpdate(sResp0);
        } catch (Exception e) {
            Log.e("GMapControl", "setScreenSize Error:" + e.getMessage());
        }
    }

    /**
     * Non-zero sResp0 means a snapshot request; both kinds share the same task slot and delay.
     */
    private void postMapViewUpdate(int sResp0) {
        if (sResp0 == 0) {
            timerReset(200, "mapview:update");
        } else {
            timerReset(200, "mapview:snapshot");
        }
    }

    /**
     * Fitting the job markers wins; only when there is nothing to fit is the zoom reset to
     * CurrZoom, undoing zoom changes caused by the resize.
     */
    private void MapViewUpdate() {
        if (map != null) {
            if (setMapViewToAllMarkers() == false) {
                if (map.getCameraPosition().zoom != CurrZoom) {
                    map.moveCamera(CameraUpdateFactory.zoomTo(CurrZoom));
                }
            }
        }
    }

    /**
     * The MapView needs its lifecycle calls forwarded; the host is expected to call these from its
     * own onResume, onPause and onDestroy.
     */
    public void onResume() {
        try {
            mMapView.onResume();
        } catch (Exception e) {
            Log.e("GMapControl", "onResume Error:" + e.getMessage());
        }
    }

    public void onPause() {
        try {
            mMapView.onPause();
        } catch (Exception e) {
            Log.e("GMapControl", "onPause error:" + e.getMessage());
        }
    }

    /**
     * Unlike onResume and onPause this is not wrapped in a try block, so a failure propagates to
     * the host.
     */
    public void onDestroy() {
        closeGooglePlaces();
        mMapView.onDestroy();
    }

    /**
     * The compass and my-location button are turned off whatever the argument; the other gesture
     * and control settings follow it.
     */
    public void mapUIEnable(boolean enabled) {
        map.getUiSettings().setAllGesturesEnabled(enabled);
        map.getUiSettings().setScrollGesturesEnabled(enabled);
        map.getUiSettings().setZoomGesturesEnabled(enabled);
        map.getUiSettings().setTiltGesturesEnabled(enabled);
        map.getUiSettings().setMapToolbarEnabled(enabled);
        map.getUiSettings().setZoomControlsEnabled(enabled);
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);

    }

    /**
     * Order matters: the stored zoom is read before the map is requested, so onMapReady starts at
     * the saved zoom, and MapView.onCreate must run before getMapAsync. An exception anywhere
     * aborts the remaining wiring and is only logged.
     */
    protected void onCreate() {

        try {

            getMapZoom();
            // Read once here; a later change to this preference bit has no effect on an existing
            // instance.
            mMapUpToDirect = isEnabled("SetItems3", 0x00080000);
            initPopup();
            mMapView = (MapView) mParent.findViewById(R.id.gmap);
            Log.i("GMapControl", "onCreate MapView:" + mMapView.toString());
            mMapView.onCreate(null);
            mMapView.getMapAsync(this);

            mMenuButton = (Button) mParent.findViewById(R.id.menu);
            if (mMenuButton != null) {
                mMenuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((web) mParent).Menu(v);
                        clearTextViews();
                    }
                });
            }

            mSearchText = (TextView) mParent.findViewById(R.id.et_place);
            if (mSearchText != null) {

                mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // The action id is masked with IME_MASK_ACTION; Next and Done both start a
                        // geocode search, and returning false lets the keyboard still handle the
                        // action.
                        switch (actionId & EditorInfo.IME_MASK_ACTION) {
                            case EditorInfo.IME_ACTION_NEXT:
                            case EditorInfo.IME_ACTION_DONE:
                                onSearch();
                                break;
                        }

                        return false;
                    }
                });

                mSearchText.setOnKeyListener(new View.OnKeyListener() {

                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Only the key-down of Enter searches and is consumed, so the key-up does
                        // not start a second search.
                        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                            onSearch();
                            return true;
                        }

                        return false;
                    }
                });

                mSearchText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // In autocomplete mode mSearchButton is never assigned, so this listener
                        // changes nothing there.
                        if (mSearchButton != null) {
                            if (s.length() > 0) {
                                mSearchButton.setVisibility(View.VISIBLE);
                            } else {
                                mSearchButton.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
            }

            // Autocomplete is the default; setting bit 0x00000020 of SetItems5 switches to the
            // plain field and its search button.
            useAutocomplete = isEnabled("SetItems5", 0x00000020) == false;
            if (useAutocomplete == true) {
                initGooglePlaces();
            } else {
                mSearchText.setVisibility(View.VISIBLE);
                mSearchButton = (Button) mParent.findViewById(R.id.search);
            }

            if (mSearchButton != null) {
                mSearchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSearch();
                    }
                });
            }

            mBtnMapControl = (ToggleButton) mParent.findViewById(R.id.btn_map_control);
            if (mBtnMapControl != null) {
                mBtnMapControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked == true) {
                            clearTextViews();
                        }
                        setAutoCenter(isChecked);
                    }
                });
            }

            mBtnTLControl = (ToggleButton) mParent.findViewById(R.id.btn_tl_dl_control);
            if (mBtnTLControl != null) {
                mBtnTLControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        setTLCenter(isChecked);
                    }
                });
            }

            // Only the layout manager is set here; no adapter is attached in this class.
            mRecyclerView = (RecyclerView) mParent.findViewById(R.id.search_list);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(mParent));

            // At this point the map is not ready and myLatLng is null, so this only sets the
            // toggle button's state and icon.
            setAutoCenter(true);
        } catch (Exception e) {
            Log.e("GMapControl", "onCreate error:" + e.getMessage());
        }
    }

    /**
     * Empties and unfocuses both search inputs; also called when the toggle is switched on through
     * setAutoCenter.
     */
    private void clearTextViews() {
        if (mSearchText != null) {
            mSearchText.setText("");
            mSearchText.clearFocus();
        }
        if (mAutocompleteView != null) {
            mAutocompleteView.setText("");
            mAutocompleteView.clearFocus();
        }
    }

    /**
     * First call reveals the search field and raises the keyboard; the next call runs the search
     * and hides the field again.
     */
    private void Search() {

        if (mSearchText.getVisibility() == View.GONE) {
            mSearchText.setText("");
            mSearchText.setVisibility(View.VISIBLE);
            mSearchText.requestFocus();
            InputMethodManager imm = (InputMethodManager) mParent.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mSearchText, InputMethodManager.SHOW_IMPLICIT);
        } else {
            onSearch();
            mSearchText.setVisibility(View.GONE);
        }

    }

    /**
     * Hides the keyboard, URL-encodes the text (for example "12 Main St" becomes "12+Main+St"),
     * and builds a Geocoding request whose base URL comes from the "GoogleMapsURL" preference,
     * falling back to the public endpoint. Empty text only shows a toast.
     */
    private void onSearch() {

        String location = mSearchText.getText().toString();
        String url;
        InputMethodManager imm;
        View view;

        view = mParent.getCurrentFocus();
        if (view != null) {
            imm = (InputMethodManager) mParent.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        if (location != null && !location.equals("")) {
            try {
                // UTF-8 is always supported, so in practice the catch is not reached and the
                // encoded text is used.
                location = URLEncoder.encode(location, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String address = "address=" + location;
            String sensor = "sensor=false";
            String key = "key=" + ((web) mParent).set.getGoogleAPIPKey();

            url = mParent.getSharedPreferences(mParent.getPackageName(), Context.MODE_PRIVATE)
                    .getString("GoogleMapsURL", "https://maps.googleapis.com/maps/api") + "/geocode/json?";
            // The bounds parameter is sent with an empty value.
            url += address + "&" + sensor + "&" + key + "&bounds=";

            // The API key is left out of the log
            Log.d("GMapControl", "Geocoding:" + address);
            // On API 11 and later the task runs on the thread pool so it does not queue behind
            // other AsyncTasks on the serial executor.
            DownloadTask downloadTask = new DownloadTask();
            ((web) mParent).Loading(true, ((web) mParent).string(R.string.SEARCHING));
            if (Build.VERSION.SDK_INT >= 11) {
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            } else {
                downloadTask.execute(url);
            }
        } else {
            Toast.makeText(mParent, "No Place is entered", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches the geocode response off the main thread and hands it to ParserTask. data stays null
     * if downloadUrl throws; downloadUrl itself returns an empty string for most failures.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        String data = null;

        @Override
        protected String doInBackground(String... url) {
            try {
                data = downloadUrl(url[0]);
            } catch (Exception e) {
                Log.d("GMapControl", "Background Task Error:" + e.toString());
            }
            ((web) mParent).Loading(false, "");
            return data;
        }

        /**
         * A null or empty result still goes to ParserTask, whose JSON parse then fails, so no
         * markers are added.
         */
        @Override
        protected void onPostExecute(String result) {
            ParserTask parserTask = new ParserTask();

            if (Build.VERSION.SDK_INT >= 11) {
                parserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
            } else {
                parserTask.execute(result);
            }
        }
    }

    /**
     * Turns the geocode JSON into one map per result with "lat", "lng" and "formatted_address"
     * keys (the keys onPostExecute reads) through GeocodeJSONParser, and separately pulls the
     * first postal code of the first result.
     */
    class ParserTask extends AsyncTask<String, Integer, List<HashMap<String, String>>> {
        JSONObject jObject;
        String postal_code = "";

        @Override
        protected List<HashMap<String, String>> doInBackground(String... jSON) {
            List<HashMap<String, String>> places = null;
            GeocodeJSONParser parser = new GeocodeJSONParser();

            for (int i = 0; i < jSON.length; i++) {
                Log.i("GMapControl", "JSON[" + i + "]:" + jSON[i]);
            }
            try {
                jObject = new JSONObject(jSON[0]);
                places = parser.parse(jObject);
                Log.i("GMapControl", "jObject: " + jObject.toString());
                // Only the first result's address components are scanned, and only the first entry
                // of each component's types array is compared.
                JSONArray address_components = jObject.getJSONArray("results").getJSONObject(0).getJSONArray
                        ("address_components");
                for (int i = 0; i < address_components.length(); i++) {
                    JSONObject x = address_components.getJSONObject(i);
                    String typ = x.getJSONArray("types").getString(0);
                    if (typ.equalsIgnoreCase("postal_code")) {
                        postal_code = x.getString("short_name");
                        Log.i("GMapControl", "postal_code:" + postal_code);
                        // Setting i to the length ends the loop after the first postal code is
                        // found.
                        i = address_components.length();
                    }
                }
            } catch (Exception e) {
                Log.d("Exception", e.toString());
            }
            return places;
        }

        /**
         * Replaces the previous address markers with one per result, all sharing the first
         * result's postal code as the snippet. The camera jumps to the first result at CurrZoom
         * with auto-center off, so the next fix does not pull it away.
         */
        @Override
        protected void onPostExecute(List<HashMap<String, String>> list) {
            MarkerOptions markerOptions = new MarkerOptions();
            try {
                clearAddrMarkers();
                SearchList.clear();
                for (int i = 0; i < list.size(); i++) {
                    HashMap<String, String> hmPlace = list.get(i);
                    double lat = Double.parseDouble(hmPlace.get("lat"));
                    double lng = Double.parseDouble(hmPlace.get("lng"));
                    String address = hmPlace.get("formatted_address");
                    LatLng latLng = new LatLng(lat, lng);
                    // Reusing one MarkerOptions is fine because addMarker takes the values at the
                    // time of the call.
                    markerOptions.position(latLng);
                    markerOptions.title(address);
                    markerOptions.snippet(postal_code);
                    Marker m = map.addMarker(markerOptions);
                    mAddrMarks.add(m);
                    Log.i("GMapControl", "[" + i + "] Address: '" + address + "' Postal Code:'"
                            + postal_code + "' Location:" + lat + " " + lng);
                    if (i == 0) {
                        setAutoCenter(false);

                        CameraPosition cameraPos = new CameraPosition.Builder()
                                .target(latLng)
                                .zoom(CurrZoom)
                                .bearing(0)
                                .tilt(0)
                                .build();
                        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPos));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Drops focus from the whole window so the search input no longer holds the keyboard.
            mParent.getWindow().getDecorView().clearFocus();
        }
    }

    /**
     * Autocomplete picks go through the same geocode path: the primary and secondary text, joined
     * by a space, are put into the search field and searched.
     */
    private void showOnTheMap(CharSequence address, CharSequence cp) {
        mSearchText.setText(address + " " + cp);
        onSearch();
    }

    /**
     * Formats the place_details string resource with five arguments and parses the result as HTML;
     * the formatted text is also logged at error level.
     */
    private static Spanned formatPlaceDetails(Resources res, CharSequence address, String id, CharSequence
            postalcode, CharSequence phoneNumber, Uri
                                                      websiteUri) {
        Log.e(TAG, res.getString(R.string.place_details, address, id, postalcode, phoneNumber,
                websiteUri));
        return Html.fromHtml(res.getString(R.string.place_details, address, id, postalcode, phoneNumber,
                websiteUri));

    }

    /**
     * A non-empty imageName is read as a file path and decoded; otherwise imageID is used as a
     * drawable resource. The popup is shown only while the MapView is not GONE, and it hides
     * itself after 15 s.
     */
    public void showMessage(String cap, String msg, String imageName, int imageID) {
        txtCaption.setText(cap);
        if (imageName.length() > 0) {
            try {
                File f = new File(imageName);
                FileInputStream is = new FileInputStream(f);
                imgView.setImageBitmap(BitmapFactory.decodeStream(is));
                is.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            imgView.setImageResource(imageID);
        }
        txtContent.setText(msg);
        if (mMapView != null && mMapView.getVisibility() != View.GONE) {
            showPopup();
        }
    }

    /**
     * Raises the popup above its siblings before it is animated in, and schedules the 15 s timeout
     * through the shared task slot.
     */
    private void showPopup() {
        popup.bringToFront();
        ((View) popup.getParent()).invalidate();
        popup.setVisibility(View.VISIBLE);
        popup.startAnimation(animShow);
        timerReset(15000, "popup:timeout");
    }

    /**
     * Also cancels the pending timeout, but only if it is still the scheduled item.
     */
    private void hidePopup() {
        popup.startAnimation(animHide);
        popup.setVisibility(View.GONE);
        clearTimeOut("popup:timeout");
    }

    /**
     * Compares case-insensitively with the scheduled item, so a map update or snapshot queued
     * after the popup is not cancelled.
     */
    private void clearTimeOut(String Item) {
        if (Item.compareToIgnoreCase(mTaskItem) == 0) {
            if (hRefresh != null) {
                hRefresh.removeCallbacks(mTask);
            }
        }
    }

    /**
     * Tapping the panel or its text hides it. The caption and content set here are placeholders
     * until showMessage replaces them, and the navigate button stays hidden.
     */
    private void initPopup() {
        try {
            popup = (TransparentPanel) mParent.findViewById(R.id.popup_window);
            popup.setVisibility(View.GONE);
            popup.setClickable(true);
            popup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hidePopup();
                }
            });

            animShow = AnimationUtils.loadAnimation(mParent, R.anim.popup_show);
            animHide = AnimationUtils.loadAnimation(mParent, R.anim.popup_hide);
            imgView = (ImageView) mParent.findViewById(R.id.image);
            txtCaption = (TextView) mParent.findViewById(R.id.location_name);
            txtContent = (TextView) mParent.findViewById(R.id.location_description);
            txtContent.setClickable(true);
            txtContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hidePopup();
                }
            });
            txtCaption.setText("...");
            txtContent.setText("The quick brown fox jumps over the lazy dog...");
            mNavButton = (Button) mParent.findViewById(R.id.navigate_to);
            if (mNavButton != null) {
                mNavButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e("GMapControl", "initPopup error:" + e.getMessage());
        }
    }

    /**
     * Removes every address marker from the map and empties the list; a failure part-way leaves
     * the list uncleared and is only logged.
     */
    public void clearAddrMarkers() {
        Marker m;
        Log.i("GMapControl", "Clear Address Markers:" + mAddrMarks.size());
        try {
            for (int i = 0; i < mAddrMarks.size(); i++) {
                m = mAddrMarks.get(i);
                Log.i("GMapControl", "Removing Address Marker:" + m.getTitle());
                m.remove();
            }
            mAddrMarks.clear();
        } catch (Exception e) {
            Log.e("GMapControl", "clearAddrMarkers error:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Resets the route endpoints and bounds, removes job markers and route polylines, and turns
     * auto-center back on; address markers are cleared afterwards even if this part failed.
     */
    public void clearJobMarkers() {
        Marker marker;
        Log.i("GMapControl", "Clear Job Markers:" + mMarks.size());
        try {
            fromLatLng = null;
            toLatLng = null;
            mBounds = null;
            for (int i = 0; i < mMarks.size(); i++) {
                marker = mMarks.get(i);
                Log.i("GMapControl", "Removing Job Marker:" + marker.getTitle());
                marker.remove();
            }

            mMarks.clear();
            clearPolylines();
            setAutoCenter(true);
        } catch (Exception e) {
            Log.e("GMapControl", "clearJobMarkers error:" + e.getMessage());
            e.printStackTrace();
        }
        clearAddrMarkers();
    }

    /**
     * Does nothing unless bit 0x20000000 of SetItems4 is set; then both the button visibility and
     * the follow mode follow the argument.
     */
    public void setTLTracking(boolean enable) {
        if (isEnabled("SetItems4", 0x20000000)) {
            setTLTrackingVisibility(enable);
            setTLCenter(enable);
        }
    }

    public void setTLTrackingVisibility(boolean enable) {
        Log.i("GMapControl", "setTLTrackingVisibility:" + enable);
        if (mBtnTLControl != null) {
            mBtnTLControl.setVisibility(enable ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * mTLTracking is set even without the button, but the icon change and the immediate jump to
     * the TL marker or to the device fix happen only when the button exists.
     */
    public void setTLCenter(boolean enable) {
        mTLTracking = enable;
        if (mBtnTLControl != null) {
            if (enable) {
                mBtnTLControl.setBackground(mParent.getResources().getDrawable(R.drawable.ic_device));
                if (mTL != null) {
                    Log.i("GMapControl", "TL Location:" + mTL.getPosition().latitude + " " + mTL.getPosition().longitude);
                    moveToLocation(mTL.getPosition(), CurrZoom, null);
                }
            } else {
                mBtnTLControl.setBackground(mParent.getResources().getDrawable(R.drawable.ic_local_taxi_black));
                if (myLatLng != null) {
                    Log.i("GMapControl", "Device Location:" + myLatLng.latitude + " " + myLatLng.longitude);
                    moveToLocation(myLatLng, CurrZoom, null);
                }
            }
        }
    }

    /**
     * Calling setChecked fires the toggle's listener, which calls this method again with the same
     * value; that inner setChecked makes no change, so the recursion stops after one level. When
     * the toggle goes from off to on, the listener also clears the search text.
     */
    public void setAutoCenter(boolean enable) {
        mTracking = enable;
        if (mTLTracking == false && mTracking == true) {
            if (myLatLng != null) {
                moveToLocation(myLatLng, CurrZoom, null);
            }
        }
        if (mBtnMapControl != null) {
            mBtnMapControl.setChecked(enable);
            if (enable) {
                mBtnMapControl.setBackground(mParent.getResources().getDrawable(R.drawable.ic_btn_map));
            } else {
                mBtnMapControl.setBackground(mParent.getResources().getDrawable(R.drawable.ic_btn_location));
            }
        }
    }

    /**
     * Places the container at the origin with half the display width and the full height through
     * setScreenSize.
     */
    public void SplitScreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        mParent.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.i("GMapControl", "SplitScreen:" + metrics.widthPixels + "x" + metrics.heightPixels);
        setScreenSize(0, 0, metrics.widthPixels / 2, metrics.heightPixels, 0);
    }

    /**
     * A position of exactly 0,0 is ignored. The first valid call creates the TL marker with an
     * icon from imageFileName if that file exists, otherwise from imageID, and tilts the camera to
     * 45 degrees if the map is visible; later calls move the marker and, when both tracking flags
     * are on, move the camera too.
     */
    public void showTL(String Desc, double lat, double lon, float cog, int imageID, String imageFileName, double speedKm) {
        if (lat == 0 && lon == 0) {
            return;
        }
        try {

            CameraPosition camera;
            BitmapDescriptor icon = null;
            float mapZoom = 0, mapTilt = 0, mapBearing = 0;
            camera = map.getCameraPosition();

            mapZoom = camera.zoom;
            mapTilt = camera.tilt;
            mapBearing = camera.bearing;

            if (mTL != null) {
                // The camera follows the TL marker only while TL tracking and auto-center are both
                // on; any zoom change turns auto-center off and stops it.
                if (mTLTracking == true && mTracking == true) {
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(lat, lon))
                            .zoom(mapZoom)
                            .bearing(speedKm > 0.2 ? cog : mapBearing)
                            .tilt(mapTilt)
                            .build();
                    map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
                mTL.setPosition(new LatLng((float) lat, (float) lon));
            } else {
                Log.d("GMapControl", "showTaxiLinQ:" + lat + " " + lon + " Show Location");
                // BitmapDescriptorFactory.fromPath is used for an existing file; the null check
                // below falls back to the resource icon.
                if (new File(imageFileName).exists()) {
                    icon = BitmapDescriptorFactory.fromPath(imageFileName);
                } else {
                    icon = BitmapDescriptorFactory.fromResource(imageID);
                }
                if (icon == null) {
                    icon = BitmapDescriptorFactory.fromResource(imageID);
                }
                mTL = map.addMarker(new MarkerOptions()
                        .position(new LatLng((float) lat, (float) lon))
                        .title(Desc)
                        .snippet("")
                        .icon(icon));

                if (mMapView.getVisibility() != View.GONE) {
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(lat, lon))
                            .zoom(mapZoom)
                            .bearing(speedKm > 0.2 ? cog : mapBearing)
                            .tilt(45)
                            .build();
                    map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The menu button always reappears, but auto-center is switched back on only when an offer
     * circle was actually shown.
     */
    public void hideOffer() {
        try {
            if (mMenuButton != null) {
                mMenuButton.setVisibility(View.VISIBLE);
            }
            if (mOffer != null) {
                mOffer.remove();
                mOffer = null;
                setAutoCenter(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the menu button, replaces any earlier circle with a 250 m radius circle (CircleOptions
     * radius is in metres), frames it at zoom 14.5 north up, and stops auto-center so device fixes
     * do not move the view away.
     */
    public void showOffer(double lat, double lon, int imageID, String imageFileName) {
        try {
            Log.d("Map", "showOffer:" + lat + " " + lon);
            if (mMenuButton != null) {
                mMenuButton.setVisibility(View.GONE);
            }
            if (mOffer != null) {
                mOffer.remove();
                mOffer = null;
            }

            CircleOptions circleOptions = new CircleOptions()
                    .center(new LatLng((float) lat, (float) lon))
                    .radius(250)
                    .strokeColor(ContextCompat.getColor(mParent, R.color.md_red_300));
            mOffer = map.addCircle(circleOptions);

            CameraPosition current = new CameraPosition.Builder()
                    .target(new LatLng(lat, lon))
                    .zoom(OFFER_ZOOM_LEVEL)
                    .bearing(0)
                    .tilt(0)
                    .build();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(current));
            setAutoCenter(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Positions of the first and second job markers; directions are requested between them, and
     * clearJobMarkers resets both.
     */
    LatLng fromLatLng = null;
    LatLng toLatLng = null;

    /**
     * Does nothing before the map is ready. Old job markers are cleared, each item becomes a
     * marker, and an item that fails is skipped. The bounds always include the current camera
     * target, so the builder is never empty and the fitted view keeps where the user is looking.
     */
    public void showJobMarkers(ArrayList<MapMarker> arr) {
        MapMarker descr;
        BitmapDescriptor icon;
        if (map == null) {
            Log.e("GMapControl", "NO MAP");
            return;
        }
        clearJobMarkers();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < arr.size(); i++) {
            descr = arr.get(i);
            try {
                icon = BitmapDescriptorFactory.fromResource(descr.ImageId);
                if (i == 0) {
                    fromLatLng = new LatLng((float) descr.Lat, (float) descr.Lon);
                } else if (i == 1) {
                    toLatLng = new LatLng((float) descr.Lat, (float) descr.Lon);
                }
                Marker m = map.addMarker(new MarkerOptions()
                        .position(new LatLng((float) descr.Lat, (float) descr.Lon))
                        .title(descr.Description)
                        .snippet("")
                        .icon(icon));
                mMarks.add(m);
                builder.include(m.getPosition());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        builder.include(map.getCameraPosition().target);
        if (mBounds != null) {
            mBounds = null;
        }
        mBounds = builder.build();

        // Auto-center must be off before fitting, because setMapViewToAllMarkers does nothing
        // while tracking and clearJobMarkers has just switched it on.
        setAutoCenter(false);
        setMapViewToAllMarkers();
        // Directions between the first two markers are requested only when bit 0x00010000 of
        // SetItems5 is set and both positions exist; the task is given this control.
        if (isEnabled("SetItems5", 0x00010000)) {
            if (fromLatLng != null && toLatLng != null) {
                if (Build.VERSION.SDK_INT >= 11) {
                    new DirectionsAsyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fromLatLng, toLatLng);

                } else {
                    new DirectionsAsyncTask(this).execute(fromLatLng, toLatLng);
                }
            }
        }

    }

    /**
     * Fits the camera to mBounds with 70 px padding but never closer than defaultZoom. For
     * example, two markers 100 m apart may fit at zoom 18, which is then replaced by the bounds
     * centre at 16. Returns true when a fit was applied; any exception, for example before the map
     * has a size, leaves it false.
     */
    private boolean setMapViewToAllMarkers() {
        boolean zoomSet;
        zoomSet = false;
        try {
            if (mBounds != null && !mTracking) {
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(mBounds, 70);

                Log.i("GMapControl", "newLatLngBounds:" + mBounds.toString());
                Log.i("GMapControl", "CameraUpdate:" + cu.toString());
                map.moveCamera(cu);

                if (map.getCameraPosition().zoom > defaultZoom) {
                    //Zoom in... too close!
                    Log.i("GMapControl", "Zoom:" + map.getCameraPosition().zoom + "... change to:" + defaultZoom);
                    CameraPosition current;
                    current = new CameraPosition.Builder()
                            .target(new LatLng(mBounds.getCenter().latitude, mBounds.getCenter().longitude))
                            .zoom(defaultZoom)
                            .build();
                    map.moveCamera(CameraUpdateFactory.newCameraPosition(current));
                }
                zoomSet = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return zoomSet;
    }

    private void checkGPS() {
        try {
            LocationManager mLocationManager = (LocationManager) mParent.getSystemService(Context.LOCATION_SERVICE);
            List<String> list = mLocationManager.getAllProviders();
            for (int i = 0; i < list.size(); i++) {
                Log.d("GMapControl:GPS", list.get(i));
                list.get(i).contains("taxilinq");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Converts dp to pixels through TypedValue and truncates; for example 10 dp at density 2.0 is
     * 20 px.
     */
    public int dpToPx(Resources res, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
    }

    /**
     * Divides by density and truncates; for example 25 px at density 1.5 gives 16.
     */
    public int pxToDPI(Resources res, int px) {
        return (int) (px / res.getDisplayMetrics().density);
    }

    /**
     * Animates to the location at zoom 17, north up and flat, without changing the tracking flags.
     */
    public void centerOn(MapLocation loc) {
        CameraPosition current = new CameraPosition.Builder()
                .target(loc.getLatLng())
                .zoom(17)
                .bearing(0)
                .tilt(0)
                .build();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(current));
    }

    /**
     * Stores the map, enables traffic and the my-location layer, and registers all listeners. The
     * first camera uses the last known coarse location at defaultZoom, or only animates the zoom
     * when there is none. A stored zoom below 5 is replaced by 16, so a saved "3.0" starts at 16.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        if (map == null) {
            Log.e("GMapControl", "Google Maps not available");
            Toast.makeText(mParent, "Google Maps not available", Toast.LENGTH_LONG).show();
        } else {
            map.setIndoorEnabled(false);
            map.setTrafficEnabled(true);
            map.setMyLocationEnabled(true);
            mapUIEnable(true);   // Enable the various gestures
            map.setOnMyLocationChangeListener(myLocationChangeListener);
            map.setOnMapClickListener(myMapClickListener);
            map.setOnMapLongClickListener(myMapLongClickListener);
            map.setOnMyLocationButtonClickListener(myMapLocBtnListener);
            map.setOnCameraChangeListener(myMapCameraChangeListener);
            map.setOnMarkerClickListener(myMarkerClickListener);
            LocationManager lm = (LocationManager) mParent.getSystemService(Context.LOCATION_SERVICE);
            Criteria crit = new Criteria();
            crit.setAccuracy(Criteria.ACCURACY_COARSE);
            Location loc = lm.getLastKnownLocation(lm.getBestProvider(crit, true));
            if (defaultZoom < 5.0f) {
                defaultZoom = 16.0f;
            }
            if (loc != null) {
                CameraPosition cp;

                Log.i("GMapControl", "Set Zoom to " + defaultZoom + " " + loc.toString());
                cp = new CameraPosition.Builder()
                        .target(new LatLng(loc.getLatitude(), loc.getLongitude()))
                        .zoom(defaultZoom)
                        .build();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cp));
            } else {
                Log.i("GMapControl", "Set Zoom to " + defaultZoom);
                map.animateCamera(CameraUpdateFactory.zoomTo(defaultZoom));
            }
            // Now that the map exists, this jumps to myLatLng if a fix has already arrived, and
            // the autocomplete bounds are centred on the camera.
            setAutoCenter(true);
            setSearchBounds();
            // With bit 0x00020000 of SetItems3 set the style follows day or night at the last
            // known location; when loc is null the call fails inside checkTheSun's catch and the
            // style stays unchanged.
            if (isEnabled("SetItems3", 0x00020000)) {
                checkTheSun(loc);
            }
        }
    }

    /**
     * Draws the host's zone grid when bit 0x0100 of SetItems is set; unlike ZoneLayer and
     * refreshZoneLayer it adds polygons without removing existing ones.
     */
    public void checkZoneLayer() {
        if (isEnabled("SetItems", 0x0100)) {
            try {
                ZoneGrid zoneGrid = ((web) mParent).grid;
                if (zoneGrid != null) {
                    createZoneLayer(zoneGrid);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hands the coordinates to Watcher.sun and then applies the night style according to
     * Watcher.isNight; any failure is ignored.
     */
    private void checkTheSun(Location loc) {
        try {
            Watcher.sun(loc.getLatitude(), loc.getLongitude());
            setNightStyle(Watcher.isNight());

        } catch (Exception ex) {

        }
    }

    /**
     * Removes the current zone layer before drawing the new grid.
     */
    public void ZoneLayer(ZoneGrid zoneGrid) {
        clearZoneLayer();
        createZoneLayer(zoneGrid);
    }

    /**
     * Calls setVisible on the mk member of every PolygonEx; driven by the camera listener's zoom
     * threshold.
     */
    public void setZoneLayerCaptionsVisible(Boolean IsVisible) {
        try {
            for (int i = 0; i < mPols.size(); i++) {
                mPols.get(i).mk.setVisible(IsVisible);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes both map objects of each entry and empties the list; failures are caught and
     * printed.
     */
    public void clearZoneLayer() {
        try {
            PolygonEx pol;
            for (int i = 0; i < mPols.size(); i++) {
                pol = mPols.get(i);
                pol.mk.remove();
                pol.pol.remove();
            }
            mPols.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same clear-then-draw sequence as ZoneLayer, but through removeZoneLayer, which does not
     * catch exceptions.
     */
    public void refreshZoneLayer(ZoneGrid zoneGrid) {
        removeZoneLayer();
        createZoneLayer(zoneGrid);
    }

    /**
     * Unlike clearZoneLayer, an exception here propagates to the caller.
     */
    private void removeZoneLayer() {
        PolygonEx pol;
        if (mPols != null) {
            if (mPols.size() != 0) {
                for (int i = 0; i < mPols.size(); i++) {
                    pol = mPols.get(i);
                    pol.pol.remove();
                    pol.mk.remove();
                }
                mPols.clear();
            }
        }
    }

    /**
     * Draws text1 at textSize, then text2 at textSize2 right after it on the same baseline, unless
     * text1 already contains text2. For example alias "A12" with value "12" draws only "A12",
     * while "North" with "3" draws "North3" with a smaller "3". Returns null if creating the
     * bitmap fails.
     */
    private Bitmap textAsBitmap(String text1, float textSize, String text2, float textSize2, int textColor) {
        Bitmap b = null;
        try {
            Paint paint = new Paint();
            Paint paint2 = null;

            int t1w, t2w, tw;
            paint.setTextSize(textSize);
            paint.setColor(textColor);
            paint.setShadowLayer(10f, 3f, 3f, 0x00FFFFFF);
            paint.setTextAlign(Paint.Align.LEFT);
            // ascent() is negative, so its negation is the distance from the top to the baseline.
            float baseline = -paint.ascent(); // ascent() is negative
            t1w = (int) (paint.measureText(text1) + 0.5f);

            if (text1.contains(text2) == false) {
                paint2 = new Paint();
                paint2.setTextSize(textSize2);
                paint2.setColor(textColor);
                paint2.setTextAlign(Paint.Align.LEFT);
                paint2.setShadowLayer(10f, 3f, 3f, 0x00FFFFFF);
                t2w = (int) (paint2.measureText(text2) + 0.5f);

            } else {
                t2w = 0;
            }
            tw = t1w + t2w;
            // The height comes from the first paint only; the width is the sum of both rounded
            // text widths.
            b = Bitmap.createBitmap(tw, (int) (baseline + paint.descent() + 0.5f) + 0, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);
            canvas.drawText(text1, 0, baseline, paint);
            if (paint2 != null) {
                canvas.drawText(text2, t1w, baseline, paint2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Adds one polygon and one caption marker per zone that has points; zones without points are
     * skipped. Caption visibility starts from the current zoom so it matches the camera listener.
     * The whole loop shares one try block, so a failing zone stops the remaining ones.
     */
    private void createZoneLayer(ZoneGrid zoneGrid) {
        Polygon poly;
        PolygonEx sqp;
        Marker m;
        ArrayList<LatLng> square;
        Bitmap r;

        if (zoneGrid == null) {
            return;
        }
        ZoneStructure zone;

        Boolean zoneLayerVisible = false;
        try {
            if (map != null) {
                zoneLayerVisible = map.getCameraPosition().zoom > CAPTION_ZOOM_LEVEL;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            for (int i = 0; i < zoneGrid.Items.size(); i++) {
                zone = zoneGrid.Items.get(i);
                String IdAlias = zone.Alias;
                Log.d("GMapControl.Zones", "Zone:" + IdAlias + " with points count:" + zone.Def
                        .VertexCount + " colors:" + zone.Def.LineColor + " " + zone.Def.FillColor);
                ArrayList<GeoPoint> gp = zoneGrid.getPoints(zone);
                GeoPoint p;

                if (gp != null) {
                    square = new ArrayList<LatLng>();
                    for (int j = 0; j < gp.size(); j++) {
                        p = gp.get(j);
                        square.add(new LatLng(p.Latitude, p.Longitude));
                    }
                    // The fixed alpha bits are ORed into the zone colour: FillColor 0x00FF0000
                    // gives fill 0x10FF0000 and stroke 0x66FF0000. Any alpha bits already in
                    // FillColor are ORed with these.
                    PolygonOptions rectOptions = new PolygonOptions()
                            .fillColor(0x10000000 | zone.Def.FillColor)
                            .strokeColor(0x66000000 | zone.Def.FillColor)
                            .strokeWidth(5)
                            .addAll(square);

                    poly = map.addPolygon(rectOptions);
                    r = textAsBitmap(IdAlias, 40, String.valueOf(zone.Val), 20, 0xAA333333);
                    // The caption sits at the centre of the zone's min/max box and is anchored at
                    // its bottom centre, so the label is drawn just above that point.
                    m = map.addMarker(new MarkerOptions()
                            .position(new LatLng(
                                    (float) (zone.Def.MaxLat + zone.Def.MinLat) / 2.0f,
                                    (float) (zone.Def.MaxLon + zone.Def.MinLon) / 2.0f))
                            .title(IdAlias)
                            .snippet("")
                            .visible(zoneLayerVisible)
                            .icon(BitmapDescriptorFactory.fromBitmap(r))
                            .anchor(0.5f, 1.0f));
                    sqp = new PolygonEx(zone.Val, IdAlias, poly, m);
                    mPols.add(sqp);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
    Add Places Api
    */

    protected PlacesClient mPlacesClient;
    /**
     * Looked up in onCreate; only a layout manager is attached.
     */
    private RecyclerView mRecyclerView;
    private SearchResultAdapter adapter;
    private ArrayList<SearchResult> SearchList = new ArrayList<SearchResult>();

    /**
     * Created in initGooglePlaces and null in plain search mode, which is why setSearchBounds
     * checks it.
     */
    private PlaceAutocompleteAdapter mAdapter;

    private AutoCompleteTextView mAutocompleteView;

    private TextView mPlaceDetailsText;

    private TextView mPlaceDetailsAttribution;

    /**
     * Also used by the marker click listener to show the clicked address marker's title.
     */
    public void setSearchText(String addr) {
        if (mSearchText != null) {
            mSearchText.setText(addr);
        }
    }

    /**
     * Reads the whole response body line by line and joins the lines without separators, which
     * suits a JSON body. Failures while connecting or reading are caught and return an empty
     * string; only a failure while closing the stream reaches the caller.
     */
    private String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            iStream = urlConnection.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb = new StringBuffer();
            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            data = sb.toString();
            br.close();
        } catch (Exception e) {
            Log.d("Exception", " while downloading url " + e.toString());
        } finally {
            if (iStream != null) {
                iStream.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return data;
    }

    /**
     * Animates to the point keeping the current zoom and tilt, with bearing reset to north, and
     * turns auto-center off first so the next fix does not pull the camera back. A non-null,
     * non-empty msg is also shown in the popup.
     */
    public void centerOn(String cap, String msg, float lat, float lon) {
        CameraPosition camera;
        camera = map.getCameraPosition();
        Log.d("GMapControl", "Show:" + lat + " " + lon);

        setAutoCenter(false);
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(lat, lon))
                .zoom(camera.zoom)
                .tilt(camera.tilt)
                .build();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        if (msg != null) {
            if (msg.length() > 0) {
                showMessage(cap, msg, "", 0);
            }
        }
    }

    /**
     * Reports the error code in the log and in a short toast; no retry is attempted.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "onConnectionFailed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());

        Toast.makeText(mParent,
                "Could not connect to Google API Client: Error " + connectionResult.getErrorCode(),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i(TAG, "onConnected");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e(TAG, "onConnectionSuspended");
    }

    /**
     * Returns null until onMapReady has run.
     */
    public GoogleMap getGoogleMap() {
        return map;
    }

    /**
     * Route lines added through addPolyline; clearJobMarkers removes them with the job markers.
     */
    private ArrayList<Polyline> mPolylines = new ArrayList<Polyline>();

    /**
     * Lines added before the map is ready are ignored.
     */
    public void addPolyline(PolylineOptions rectLine) {
        if (map != null) {
            mPolylines.add(map.addPolyline(rectLine));
        }
    }

    public void clearPolylines() {
        for (Polyline line : mPolylines) {
            Log.d("GoogleMap", "Removing line:" + line.getId());
            line.remove();
        }
        mPolylines.clear();
    }

    /**
     * True once onMapReady has stored the map.
     */
    public boolean isReady() {
        Boolean ready = false;
        if (map != null) {
            ready = true;
        }
        return ready;
    }

    /**
     * Parameters stored by snapshot and handed back to the host's saveMap when the delayed
     * snapshot finishes.
     */
    private int sResp = 0;
    private int ServiceTypeId = -1;
    private String ServiceType = "";
    private boolean AddVia = false;
    private String Txt = "";

    /**
     * Always stores the parameters, but only SNAPSHOT_FOR_SIGN resizes the map. Landscape uses
     * half the width minus 30 and the height minus 180, so 1920x1080 gives 930x900; portrait uses
     * the width minus 30 and half the height minus 30, so 1080x1920 gives 1050x930. setScreenSize
     * treats the size as pixels and schedules the snapshot when iResponse is non-zero.
     */
    public void snapshot(int iResponse, int serviceTypeId, String serviceType, boolean addVia, String txt) {
        int width, height;
        sResp = iResponse;
        AddVia = addVia;
        Txt = txt;
        ServiceTypeId = serviceTypeId;
        ServiceType = serviceType;
        if (iResponse == MapControl.SNAPSHOT_FOR_SIGN) { // For Signature Capture
            orgcx = cx;
            orgcy = cy;
            orgcw = cw;
            orgch = ch;
            DisplayMetrics metrics = new DisplayMetrics();
            mParent.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            if (metrics.widthPixels > metrics.heightPixels) {
                width = (metrics.widthPixels / 2) - 30;
                height = (metrics.heightPixels) - 180;
            } else {
                width = (metrics.widthPixels) - 30;
                height = (metrics.heightPixels / 2) - 30;
            }
            Log.i("GMapControl", "For Signature:" + width + "x" + height);
            setScreenSize(0, 0, width, height, iResponse);
        }
    }

    private void closeGooglePlaces(){

    }

    private void searchGooglePlaces(String query) {

    }

    /**
     * Initialises Places with the key from the host's settings and shows the autocomplete view.
     * The map is still null here unless onMapReady has already run, so the adapter usually starts
     * with the static BOUNDS, which is re-centred whenever the field gains focus.
     */
    private void initGooglePlaces() {

        Places.initialize(mParent.getApplicationContext(), ((web)mParent).set.getGoogleAPIPKey());
        mPlacesClient = Places.createClient(mParent);

        mAutocompleteView = (AutoCompleteTextView) mParent.findViewById(R.id.autocomplete_places);
        mAutocompleteView.setVisibility(View.VISIBLE);
        mPlaceDetailsText = (TextView) mParent.findViewById(R.id.place_details);
        mPlaceDetailsAttribution = (TextView) mParent.findViewById(R.id.place_attribution);

        mAutocompleteView.setOnItemClickListener(mAutocompleteClickListener);
        if (map != null) {
            BOUNDS = RectangularBounds.newInstance(
                    new LatLng(map.getCameraPosition().target.latitude - 1.0, map.getCameraPosition().target.longitude - 1.0),
                    new LatLng(map.getCameraPosition().target.latitude + 1.0, map.getCameraPosition().target.longitude + 1.0));

        }
        mAdapter = new PlaceAutocompleteAdapter(mParent, mPlacesClient, BOUNDS);
        mAutocompleteView.setAdapter(mAdapter);
        mAutocompleteView.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View view, boolean focused)
            {
                if (focused){
                    setSearchBounds();
                }
            }
        });
    }

    /**
     * Centres a box of one degree on each side of the camera target; for example a target of 40.0,
     * -75.0 gives 39.0, -76.0 to 41.0, -74.0. It also replaces the static BOUNDS.
     */
    private void setSearchBounds() {
        RectangularBounds bounds;
        if (mAdapter != null) {
            if (map != null) {
                bounds = BOUNDS = RectangularBounds.newInstance(
                        new LatLng(map.getCameraPosition().target.latitude - 1.0, map.getCameraPosition().target.longitude - 1.0),
                        new LatLng(map.getCameraPosition().target.latitude + 1.0, map.getCameraPosition().target.longitude + 1.0));
                mAdapter.setBounds(bounds);
            }
        }
    }

    /**
     * Requests full place details asynchronously but only logs the outcome; the map is positioned
     * separately by geocoding the prediction's primary and secondary text through showOnTheMap.
     */
    private AdapterView.OnItemClickListener mAutocompleteClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            AutocompletePrediction item = mAdapter.getItem(i);
            final String placeId = item.getPlaceId();
            final SpannableString address = item.getPrimaryText(null);
            final CharSequence postalCode = item.getSecondaryText(null);

            Log.i(TAG, "Autocomplete item selected: " + address);

            List<Place.Field> placeFields = Arrays.asList(
                    Place.Field.ID,
                    Place.Field.NAME,
                    Place.Field.ADDRESS,
                    Place.Field.ADDRESS_COMPONENTS,
                    Place.Field.LAT_LNG);

            FetchPlaceRequest request = FetchPlaceRequest.builder(placeId, placeFields).build();

            // Both listeners run later on the task's callback thread and only log; nothing from
            // the fetched Place reaches the map.
            mPlacesClient.fetchPlace(request).addOnSuccessListener(response -> {
                Place place = response.getPlace();
                Log.i(TAG, "Place found: " + place.getName());
            }).addOnFailureListener((exception) -> {
                if (exception instanceof ApiException) {
                    final ApiException apiException = (ApiException) exception;
                    final int statusCode = apiException.getStatusCode();
                    Log.e(TAG, "Place not found: " + exception.getMessage());
                }
            });
            mAutocompleteView.clearFocus();
            if (address != null) {
                showOnTheMap(address, postalCode == null ? "" : postalCode);
            }

            Log.i(TAG, "Called getPlaceById to get Place details for " + placeId);
        }
    };

    /**
     * Matching is by title, so any marker sharing a title with an address or job marker counts as
     * that marker, and both loops can match the same click. Returning false keeps the map's
     * default click behavior, such as showing the info window.
     */
    private GoogleMap.OnMarkerClickListener myMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            try {
                if (mAddrMarks != null) {
                    for (int i = 0; i < mAddrMarks.size(); i++) {
                        // A match puts the title in the search field and hands title, snippet and
                        // position to the host's processSearch.
                        if (marker.getTitle().contentEquals(mAddrMarks.get(i).getTitle())) {
                            mLastSelectedMarker = marker;
                            setSearchText(marker.getTitle());
                            ((web) mParent).processSearch(marker.getTitle(), marker.getSnippet(), marker.getPosition().latitude, marker.getPosition().longitude);
                            break;
                        }
                    }
                }
                if (mMarks != null) {
                    for (int i = 0; i < mMarks.size(); i++) {
                        // Job marker matches go to the host's processJobMarker with the same four
                        // values.
                        if (marker.getTitle().contentEquals(mMarks.get(i).getTitle())) {
                            mLastSelectedMarker = marker;

                            ((web) mParent).processJobMarker(marker.getTitle(), marker.getSnippet(), marker
                                    .getPosition().latitude, marker.getPosition().longitude);
                            break;
                        }
                    }
                }


            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }
    };
}
