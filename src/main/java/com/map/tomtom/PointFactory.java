/*
 * Produces map coordinates around one origin. A static initializer takes the last known fix from
 * the GPS, network and passive providers in turn, then subscribes to GPS updates that keep
 * replacing the shared sLastKnownLocation. Each constructor call copies that shared fix, or the
 * default coordinates when it is null, into mCurrentLocation, which stays fixed for that instance.
 * Each getter starts from a fresh copy of the origin and either shifts its longitude or adds a
 * table of degree offsets through createLocationsFromOffsets. Because the initializer runs when
 * the class is first used, that first use needs the shared application context and location
 * access.
 */
package com.map.tomtom;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.obsatro.pnd.maplib.GeoPoint;
import com.obsatro.pnd.maplib.LocationConverter;

import java.util.ArrayList;
import java.util.List;

import mkc.drivelinq.drivelinq;

/**
 * Class which produces different sets of points around the device location for showing on the
 * map. That includes variety of overlays (both simple and complex), as well as lines and markers.
 */
public final class PointFactory {


    /**
     * The simple class name, "PointFactory".
     */
    private final static String TAG = PointFactory.class.getSimpleName();

    // Coordinates in different areas around the device location
    private static final double[][] CONVEX_OFFSETS = {
            {0.0003, 0.0002},
            {0.0003, -0.0002},
            {0.0001, -0.0006},
            {-0.0001, -0.0006},
            {-0.0003, -0.0002},
            {-0.0003, 0.0002},
            {-0.0001, 0.0006},
            {0.0001, 0.0006},
            {0.0003, 0.0002}
    };

    /**
     * Each row is a {latitude, longitude} offset in degrees. As in CONVEX_OFFSETS, the first and
     * last rows are equal, so the nine points form a closed ring.
     */
    private static final double[][] CONCAVE_OFFSETS = {
            {0.0001, 0.0},
            {0.0003, -0.0006},
            {0.0, -0.0002},
            {-0.0003, -0.0006},
            {-0.0001, 0.0},
            {-0.0003, 0.0006},
            {0.0, 0.0002},
            {0.0003, 0.0006},
            {0.0001, 0.0}
    };

    /**
     * Three rows; unlike the convex and concave tables, the last row does not repeat the first.
     */
    private static final double[][] LEFT_TRIANGLE_OFFSETS = {
            {-0.0007, -0.0007},
            {0.0010, -0.0084},
            {0.0023, -0.0058}
    };

    private static final double[][] RIGHT_TRIANGLE_OFFSETS = {
            {-0.0006, 0.0094},
            {0.0010, -0.0078},
            {0.0023, 0.0443}
    };

    private static final double[][] CURVED_OFFSETS = {
            {-0.0010, 0.0002},
            {-0.0011, 0.0008},
            {-0.0011, 0.0014},
            {-0.0010, 0.0017},
            {-0.0007, 0.0020}
    };

    private static final double[][] STRAIGHT_LINE_OFFSETS = {
            {-0.0019, 0.0006},
            {0.0012, 0.0011}
    };

    private static final double[][] BOTTOM_SMALL_SQUARE_OFFSETS = {
            {-0.0027, -0.0005},
            {-0.0029, 0.0015},
            {-0.0016, 0.0018},
            {-0.0014, 0.0004}
    };

    private static final double[][] TOP_SMALL_SQUARE_OFFSETS = {
            {0.0019, -0.0033},
            {0.0003, -0.0002}
    };

    private static final double[][] CITY_SIZED_OVERLAY_OFFSETS = {
            {0.0212, -0.0584},
            {-0.0287, 0.0673}
    };

    /**
     * Offsets of several degrees. They are added as plain degrees, so these points lie far from
     * the origin.
     */
    private static final double[][] CONTINENT_SIZED_OVERLAY_OFFSETS = {
            {3.5658, -8.1839},
            {-11.3654, 24.0590}
    };

    /**
     * A single row, which getLeftTriangleOverlappingPoint reads with get(0).
     */
    private static final double[][] LEFT_TRIANGLE_OVERLAPPING_OFFSET = {
            {-0.0001, -0.0032}
    };

    /**
     * The last row is all zero, so the last marker sits exactly on the origin.
     */
    private static final double[][] RANDOM_MARKER_OFFSETS = {
            {-0.0001, -0.0031},
            {-0.0008, -0.0003},
            {-0.0010, 0.0011},
            {0.0001, 0.0019},
            {0.0010, 0.0014},
            {0.0013, -0.0007},
            {0.0014, -0.0025},
            {0.0012, -0.0039},
            {0.0000, 0.0}
    };

    /**
     * Nineteen rows; the trailing comma after the last row is legal in a Java array initializer
     * and adds no element.
     */
    private static final double[][] FIRST_SET_MARKER_OFFSETS = {
            {-0.0007, -0.0100},
            {-0.0100, -0.0245},
            {-0.0125, -0.0267},
            {-0.0131, -0.0244},
            {-0.0130, -0.0240},
            {0.0002, -0.0128},
            {0.0028, -0.0187},
            {-0.0119, -0.0232},
            {-0.0034, -0.0143},
            {-0.0646, -0.1508},
            {-0.0791, -0.0088},
            {-0.0709, -0.1423},
            {-0.0333, -0.0019},
            {-0.2479, -0.2470},
            {-0.0711, -0.1420},
            {0.0036, -0.2693},
            {-0.0053, -0.0102},
            {-0.1137, -0.4168},
            {-0.0219, -0.0423},
    };

    /**
     * Twelve rows, used with the same origin as the first set.
     */
    private static final double[][] SECOND_SET_MARKER_OFFSETS = {
            {-0.1645, 0.2869},
            {-0.3481, 0.1741},
            {0.3505, 0.2599},
            {-0.0068, -0.0147},
            {-0.1558, 0.2908},
            {-0.0140, -0.0246},
            {-0.0103, -0.0210},
            {-0.0021, 0.0265},
            {-0.2835, 0.2135},
            {-0.0113, -0.0225},
            {-0.0123, -0.0233},
            {0.0015, -0.0288}
    };

    /**
     * Passed as minTime to requestLocationUpdates: 60000 ms, or one minute, between GPS updates.
     */
    private static final int MIN_TIME_BETWEEN_UPDATES_MILLIS = 60000;
    /**
     * Passed as minDistance: a fix must move at least 20 meters before an update is delivered.
     */
    private static final int MIN_DISTANCE_BETWEEN_UPDATES_METERS = 20;

    // Default location for the mapView center (Amsterdam).
    // It is used if we cannot obtain the current device location.
    private static final double DEFAULT_LATITUDE = 52.373084;
    private static final double DEFAULT_LONGITUDE = 4.892570;

    // The longitude offset for the left and right points.
    private static final double LONGITUDE_DISTANCE_DEGREES = 0.006;

    /**
     * Shared by all instances. The GPS listener overwrites it, and constructors read it only once,
     * when they copy it.
     */
    private static Location sLastKnownLocation;
    /**
     * The origin for this instance, kept private; getters hand out copies so it is never changed
     * after construction.
     */
    private final Location mCurrentLocation;

    static {
        // Static initializer: runs once, when the class is first loaded, before any instance
        // exists.
        final LocationManager locationManager = (LocationManager) drivelinq.getContext().getSystemService(Context.LOCATION_SERVICE);

        // Try to determine the current user location for starting map position
        sLastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // Each fallback is tried only while no fix has been found, so the order is GPS, then
        // network, then passive.
        if (sLastKnownLocation == null) {
            sLastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (sLastKnownLocation == null) {
            sLastKnownLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        }

        // Delivery on the main looper means the listener, and its write to sLastKnownLocation,
        // runs on the main thread whichever thread loaded the class.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                MIN_TIME_BETWEEN_UPDATES_MILLIS, MIN_DISTANCE_BETWEEN_UPDATES_METERS,
                new LocationListener() {
                    @Override
                    public void onLocationChanged(Location loc) {

                        Log.v(TAG,  "Got a GPS location.");

                        // Instances created after this call start from the new fix; existing
                        // instances keep the origin they copied.
                        sLastKnownLocation = loc;
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                        Log.d(TAG,  "Provider disabled: " + provider);
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                        Log.d(TAG,  "Provider enabled: " + provider);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {

                        String statusText;
                        // Maps the provider status constant to a label used only for the log line
                        // below.
                        switch (status) {
                            case LocationProvider.OUT_OF_SERVICE:
                                statusText = "Out of service";
                                break;

                            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                                statusText = "Temporarily Unavailable";
                                break;

                            case LocationProvider.AVAILABLE:
                                statusText = "Available";
                                break;

                            default:
                                statusText = "Unknown";
                                break;
                        }
                        Log.d(TAG,  "Provider " + provider + " status changed: " + statusText);
                    }
                },
                Looper.getMainLooper());
    }

    public PointFactory() {
        if (sLastKnownLocation != null) {
            // A copy, so later listener updates to the shared field do not move this instance's
            // origin.
            mCurrentLocation = new Location(sLastKnownLocation);
        } else {
            Log.w(TAG, "Unable to obtain current location; reverting to built-in one.");
            // Used when none of the three providers had a stored fix and no update has arrived
            // yet.
            mCurrentLocation = LocationConverter.toLocation(DEFAULT_LATITUDE, DEFAULT_LONGITUDE);
        }
        Log.v(TAG, "Map center at " + mCurrentLocation);
    }

    /**
     * Shifts only the longitude, 0.006 degrees west. At the default origin, 4.892570 becomes
     * 4.886570.
     */
    public Location getLeftOffsetLocation() {
        Location left_loc = getCurrentLocation();
        double lon = left_loc.getLongitude();
        lon = lon - LONGITUDE_DISTANCE_DEGREES;
        left_loc.setLongitude(lon);
        return left_loc;
    }

    public Location getRightOffsetLocation() {
        // Mirrors the left offset in the other direction: at the default origin, 4.892570 + 0.006
        // gives 4.898570. Only the copy returned by getCurrentLocation is changed.
        Location right_loc = getCurrentLocation();
        double lon = right_loc.getLongitude();
        lon = lon + LONGITUDE_DISTANCE_DEGREES;
        right_loc.setLongitude(lon);
        return right_loc;
    }

    /**
     * Constructs a simple location, which is device location (if the one is available),
     * or the reference one for Amsterdam otherwise.
     */
    public Location getCurrentLocation() {
        // Returns a new copy, because getLeftOffsetLocation and getRightOffsetLocation call
        // setLongitude on the result and must not alter mCurrentLocation.
        return new Location(mCurrentLocation);
    }

    public List<GeoPoint> getLeftTrianglePoints() {
        return createLocationsFromOffsets(getCurrentLocation(), LEFT_TRIANGLE_OFFSETS);
    }

    public List<GeoPoint> getRightTrianglePoints() {
        return createLocationsFromOffsets(getCurrentLocation(), RIGHT_TRIANGLE_OFFSETS);
    }

    public List<GeoPoint> getConcavePoints() {
        return createLocationsFromOffsets(getCurrentLocation(), CONCAVE_OFFSETS);
    }

    public List<GeoPoint> getConvexPoints() {
        return createLocationsFromOffsets(getCurrentLocation(), CONVEX_OFFSETS);
    }

    public List<GeoPoint> getCurvedPoints() {
        return createLocationsFromOffsets(getCurrentLocation(), CURVED_OFFSETS);
    }

    public List<GeoPoint> getStraightLinePoints() {
        return createLocationsFromOffsets(getCurrentLocation(), STRAIGHT_LINE_OFFSETS);
    }

    public List<GeoPoint> getBottomSmallSquarePoints() {
        return createLocationsFromOffsets(getCurrentLocation(), BOTTOM_SMALL_SQUARE_OFFSETS);
    }

    public GeoPoint getLeftTriangleOverlappingPoint() {
        // The single-row table produces a one-element list, so get(0) is its only point.
        return createLocationsFromOffsets(getCurrentLocation(), LEFT_TRIANGLE_OVERLAPPING_OFFSET).get(0);
    }

    public List<GeoPoint> getTopSmallSquareCorners() {
        return createLocationsFromOffsets(getCurrentLocation(), TOP_SMALL_SQUARE_OFFSETS);
    }

    public List<GeoPoint> getCitySizedRectangleCorners() {
        return createLocationsFromOffsets(getCurrentLocation(), CITY_SIZED_OVERLAY_OFFSETS);
    }

    public List<GeoPoint> getContinentSizedRectangleCorners() {
        // Built from the several-degree offsets, so these corners span a very large area around
        // the origin.
        return createLocationsFromOffsets(getCurrentLocation(), CONTINENT_SIZED_OVERLAY_OFFSETS);
    }

    public List<GeoPoint> getMarkerPoints() {
        return createLocationsFromOffsets(getCurrentLocation(), RANDOM_MARKER_OFFSETS);
    }

    public List<GeoPoint> getFirstSetOfMarkerPoints() {
        return createLocationsFromOffsets(getCurrentLocation(), FIRST_SET_MARKER_OFFSETS);
    }

    public List<GeoPoint> getSecondSetOfMarkerPoints() {
        return createLocationsFromOffsets(getCurrentLocation(), SECOND_SET_MARKER_OFFSETS);
    }

    /**
     * Adds row[0] to the latitude and row[1] to the longitude, with no wrapping or clamping, and
     * keeps the rows in order; every row needs at least two entries. Example at the default origin
     * with the first straight-line row {-0.0019, 0.0006}: 52.373084 - 0.0019 = 52.371184 and
     * 4.892570 + 0.0006 = 4.893170.
     */
    private static List<GeoPoint> createLocationsFromOffsets(Location location, double[][] offsets) {
        final double originLatitude = location.getLatitude();
        final double originLongitude = location.getLongitude();
        final List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
        for (int index = 0; index < offsets.length; ++index) {
            geoPoints.add(new GeoPoint(offsets[index][0] + originLatitude, offsets[index][1] + originLongitude));
        }
        return geoPoints;
    }
}
