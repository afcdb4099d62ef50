package com.map.here;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.here.android.mpa.common.ApplicationContext;
import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.common.OnEngineInitListener;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapRoute;
import com.here.android.mpa.mapping.MapView;
import com.here.android.mpa.mapping.OnScreenCaptureListener;
import com.here.android.mpa.routing.CoreRouter;
import com.here.android.mpa.routing.Route;
import com.here.android.mpa.routing.RoutePlan;
import com.here.android.mpa.routing.RouteResult;
import com.here.android.mpa.routing.RouteWaypoint;
import com.here.android.mpa.routing.Router;
import com.here.android.mpa.routing.RoutingError;
import com.here.android.mpa.search.Address;
import com.here.android.mpa.search.ErrorCode;
import com.here.android.mpa.search.ResultListener;
import com.here.android.mpa.search.ReverseGeocodeRequest;
import com.map.MapControl;
import com.map.MapMarker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mkc.drivelinq.R;
import mkc.drivelinq.web;

/**
 * Drives a HERE map inside the parent Activity, which must be a web, because snapshots and
 * addresses go back through it. The map view is made here and put into R.id.mapcontainer. The
 * HERE engine starts asynchronously; job markers, the TL vehicle and the night scheme asked for
 * before it is up are kept and placed once it is. Routes and addresses need the engine.
 */
public class HereControl {
    private static final String TAG = "HereControl";

    private Activity mParent = null;
    private MapView mMapView = null;
    private Map mMap = null;
    private boolean mStarting = false;
    private boolean mNight = false;

    private ArrayList<MapMarker> mJobs = new ArrayList<MapMarker>();
    private ArrayList<com.here.android.mpa.mapping.MapMarker> mJobMarks = new ArrayList<com.here.android.mpa.mapping.MapMarker>();

    private com.here.android.mpa.mapping.MapMarker mTL = null;
    private String mTLDesc = "";
    private GeoCoordinate mTLPosition = null;
    private float mTLCog = 0;
    private int mTLImageId = 0;
    private String mTLImageFile = "";
    private float mTLSpeed = 0;
    private boolean mTLTracking = false;

    private MapRoute mRoute = null;
    /** Bumped by each route request and by cancelRoute, so a late answer to an older one is dropped. */
    private int mRouteRequest = 0;

    public HereControl(Activity Parent) {
        mParent = Parent;
    }

    /**
     * Runs once: MapControl calls it twice, and later calls while the engine is starting or up do
     * nothing. After a failed start the next call tries again.
     */
    public void initialize() {
        if (mMap != null || mStarting) {
            return;
        }
        if (mMapView == null) {
            mMapView = new MapView(mParent);
            ViewGroup container = (ViewGroup) mParent.findViewById(R.id.mapcontainer);
            if (container != null) {
                container.addView(mMapView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
            }
        }
        mStarting = true;
        MapEngine.getInstance().init(new ApplicationContext(mParent), new OnEngineInitListener() {
            @Override
            public void onEngineInitializationCompleted(Error error) {
                mStarting = false;
                if (error != Error.NONE) {
                    Log.e(TAG, "HERE map engine not started: " + error);
                    return;
                }
                if (mMapView == null) {
                    return;
                }
                mMap = new Map();
                mMapView.setMap(mMap);
                setNightStyle(mNight);
                placeJobMarkers();
                placeTL();
            }
        });
    }

    public void setNightStyle(boolean isNight) {
        mNight = isNight;
        if (mMap != null) {
            mMap.setMapScheme(isNight ? Map.Scheme.NORMAL_NIGHT : Map.Scheme.NORMAL_DAY);
        }
    }

    /**
     * Arguments are in dp, scaled by density and rounded up. A zero width or height is ignored.
     */
    public void setScreenSize(int x, int y, int w, int h) {
        if (w == 0 || h == 0) {
            return;
        }
        View view = mParent.findViewById(R.id.mapcontainer);
        if (view == null) {
            return;
        }
        float scale = mParent.getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams mapParameters = (FrameLayout.LayoutParams) view.getLayoutParams();
        mapParameters.leftMargin = (int) Math.ceil(x * scale);
        mapParameters.topMargin = (int) Math.ceil(y * scale);
        mapParameters.width = (int) Math.ceil(w * scale);
        mapParameters.height = (int) Math.ceil(h * scale);
        view.setLayoutParams(mapParameters);
        view.requestLayout();
        view.setVisibility(View.VISIBLE);
    }

    public void onResume() {
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    public void onPause() {
        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    public void onDestroy() {
        cancelRoute();
        clearJobMarkers();
        if (mMapView != null && mMapView.getParent() != null) {
            ((ViewGroup) mMapView.getParent()).removeView(mMapView);
        }
        mMapView = null;
        mMap = null;
    }

    public void Visible(boolean visible) {
        View view = mParent.findViewById(R.id.mapcontainer);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Replaces the job markers and fits the map around them.
     */
    public void showJobMarkers(ArrayList<MapMarker> arr) {
        clearJobMarkers();
        mJobs = new ArrayList<MapMarker>(arr);
        placeJobMarkers();
    }

    public void clearJobMarkers() {
        mJobs.clear();
        removeJobMarks();
    }

    /**
     * Same arguments as the Google backend: a position of exactly (0, 0) is no fix; the marker
     * image is the file if it exists, else the resource. While tracking, the map centres on the
     * vehicle and turns to its course above a speed of 0.2.
     */
    public void showTL(String Desc, double lat, double lon, float cog, int imageID, String imageFileName, float speedKm) {
        if (lat == 0 && lon == 0) {
            return;
        }
        mTLDesc = Desc;
        mTLPosition = new GeoCoordinate(lat, lon);
        mTLCog = cog;
        mTLImageId = imageID;
        mTLImageFile = imageFileName;
        mTLSpeed = speedKm;
        placeTL();
    }

    /**
     * TL tracking takes effect only when SetItems4 bit 0x20000000 is set, as with Google.
     */
    public void setTLTracking(boolean enable) {
        if (isEnabled("SetItems4", 0x20000000)) {
            mTLTracking = enable;
            placeTL();
        }
    }

    /**
     * Only iResponse 1 (signature capture) does anything, as with Google. The capture and the
     * request fields go to web.saveMap; without a map view the bitmap is null, so the response
     * flow still goes on.
     */
    public void snapshot(final int iResponse, final int serviceTypeId, final String serviceType, final boolean addVia, final String txt) {
        if (iResponse != MapControl.SNAPSHOT_FOR_SIGN) { // Only for Signature Capture
            return;
        }
        if (mMapView == null) {
            ((web) mParent).saveMap(null, iResponse, serviceTypeId, serviceType, addVia, txt);
            return;
        }
        mMapView.getScreenCapture(new OnScreenCaptureListener() {
            @Override
            public void onScreenCaptured(Bitmap bitmap) {
                ((web) mParent).saveMap(bitmap, iResponse, serviceTypeId, serviceType, addVia, txt);
            }
        });
    }

    public void cancelRoute() {
        mRouteRequest++;
        if (mRoute != null && mMap != null) {
            mMap.removeMapObject(mRoute);
        }
        mRoute = null;
    }

    /**
     * Calculates a route from the device position (the map centre if unknown) to the target and
     * shows it, replacing any earlier route. A failure is shown as a toast.
     */
    public void navigateTo(final String name, float latitude, float longitude) {
        if (mMap == null) {
            Log.e(TAG, "navigateTo " + name + ": map not ready");
            return;
        }
        cancelRoute();
        RoutePlan plan = new RoutePlan()
                .addWaypoint(new RouteWaypoint(currentPosition()))
                .addWaypoint(new RouteWaypoint(new GeoCoordinate(latitude, longitude)));
        final int request = mRouteRequest;
        new CoreRouter().calculateRoute(plan, new Router.Listener<List<RouteResult>, RoutingError>() {
            @Override
            public void onProgress(int percent) {
                Log.d(TAG, "Route to " + name + ": " + percent + "%");
            }

            @Override
            public void onCalculateRouteFinished(List<RouteResult> results, RoutingError error) {
                if (request != mRouteRequest || mMap == null) {
                    return;
                }
                if (error != RoutingError.NONE || results.isEmpty()) {
                    Log.e(TAG, "No route to " + name + ": " + error);
                    Toast.makeText(mParent, "No route to " + name, Toast.LENGTH_SHORT).show();
                    return;
                }
                Route route = results.get(0).getRoute();
                mRoute = new MapRoute(route);
                mMap.addMapObject(mRoute);
                mMap.zoomTo(route.getBoundingBox(), Map.Animation.NONE, Map.MOVE_PRESERVE_ORIENTATION);
            }
        });
    }

    /**
     * Looks up the address at the point and gives it to web.onAddress with the caller's type. A
     * failed lookup is only logged.
     */
    public void getAddress(final int type, final double lat, final double lon) {
        if (mMap == null) {
            Log.e(TAG, "getAddress: map not ready");
            return;
        }
        new ReverseGeocodeRequest(new GeoCoordinate(lat, lon)).execute(new ResultListener<Address>() {
            @Override
            public void onCompleted(Address address, ErrorCode error) {
                if (error != ErrorCode.NONE || address == null) {
                    Log.e(TAG, "No address at " + lat + " " + lon + ": " + error);
                    return;
                }
                ((web) mParent).onAddress(type, address.getText(), lat, lon);
            }
        });
    }

    private void placeJobMarkers() {
        if (mMap == null) {
            return;
        }
        removeJobMarks();
        List<GeoCoordinate> points = new ArrayList<GeoCoordinate>();
        for (MapMarker descr : mJobs) {
            GeoCoordinate at = new GeoCoordinate(descr.Lat, descr.Lon);
            com.here.android.mpa.mapping.MapMarker m = new com.here.android.mpa.mapping.MapMarker(at,
                    image(descr.ImageId, descr.ImageFile));
            m.setTitle(descr.Description);
            mMap.addMapObject(m);
            mJobMarks.add(m);
            points.add(at);
        }
        if (!points.isEmpty()) {
            mMap.zoomTo(GeoBoundingBox.getBoundingBoxContainingGeoCoordinates(points), Map.Animation.NONE,
                    Map.MOVE_PRESERVE_ORIENTATION);
        }
    }

    private void removeJobMarks() {
        if (mMap != null) {
            for (com.here.android.mpa.mapping.MapMarker m : mJobMarks) {
                mMap.removeMapObject(m);
            }
        }
        mJobMarks.clear();
    }

    private void placeTL() {
        if (mMap == null || mTLPosition == null) {
            return;
        }
        if (mTL == null) {
            mTL = new com.here.android.mpa.mapping.MapMarker(mTLPosition, image(mTLImageId, mTLImageFile));
            mTL.setTitle(mTLDesc);
            mMap.addMapObject(mTL);
        } else {
            mTL.setCoordinate(mTLPosition);
        }
        if (mTLTracking) {
            mMap.setCenter(mTLPosition, Map.Animation.NONE);
            if (mTLSpeed > 0.2) {
                mMap.setOrientation(mTLCog);
            }
        }
    }

    /**
     * The image file if it exists, else the resource.
     */
    private Image image(int imageId, String imageFile) {
        Image img = new Image();
        try {
            if (imageFile != null && new File(imageFile).exists()) {
                img.setImageFile(imageFile);
                return img;
            }
        } catch (IOException e) {
            Log.e(TAG, "Image " + imageFile + ": " + e.getMessage());
        }
        img.setImageResource(imageId);
        return img;
    }

    /**
     * The last coarse fix, else the map centre.
     */
    private GeoCoordinate currentPosition() {
        try {
            LocationManager lm = (LocationManager) mParent.getSystemService(Context.LOCATION_SERVICE);
            Criteria crit = new Criteria();
            crit.setAccuracy(Criteria.ACCURACY_COARSE);
            String provider = lm.getBestProvider(crit, true);
            Location loc = provider == null ? null : lm.getLastKnownLocation(provider);
            if (loc != null) {
                return new GeoCoordinate(loc.getLatitude(), loc.getLongitude());
            }
        } catch (SecurityException e) {
            Log.e(TAG, "No location permission: " + e.getMessage());
        }
        return mMap.getCenter();
    }

    private boolean isEnabled(String Item, long Flag) {
        SharedPreferences prefs = mParent.getSharedPreferences(mParent.getPackageName(), Context.MODE_PRIVATE);
        long mask = prefs.getLong(Item, 0);
        return ((mask & Flag) != 0);
    }
}
