/*
 * Delivers location fixes to a listener from one of two sources. The one-argument
 * registerLocationUpdates feeds platform GPS updates into a single SensorLocationUpdateHandler,
 * plus updates from a provider named "external" when the device has one. The two-argument form
 * instead starts a simulator that moves the fix around a square from a start location once a
 * second. unregisterLocationUpdates stops whichever source is running and drops its reference.
 */
package com.obsatro.pnd.maplib;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;

class SensorLocationManager {

    private SensorLocationUpdateHandler mLocationUpdateHandler;
    private DeveloperLocationManager mDeveloperLocationManager;
    private Context mContext;

    public SensorLocationManager(Context context) {
        mContext = context;
    }

    public void registerLocationUpdates(SensorLocationUpdateHandler.LocationUpdateListener listener) {
        LocationManager locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);

        mLocationUpdateHandler = new SensorLocationUpdateHandler(listener);
        // A minimum time of 0 ms and a minimum distance of 0 m ask the provider for every update
        // it produces.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, mLocationUpdateHandler);

        // check if we have got an external location provider
        if (locationManager.getAllProviders().contains("external")) {
            // Reusing the same handler sends fixes from both providers to one listener, and a
            // single removeUpdates call later stops both.
            locationManager.requestLocationUpdates("external", 0L, 0.0f, mLocationUpdateHandler);
        }
    }

    void registerLocationUpdates(Location startAt, SensorLocationUpdateHandler.LocationUpdateListener listener) {
        mDeveloperLocationManager = new DeveloperLocationManager(startAt, listener);
        mDeveloperLocationManager.start();
    }

    public void unregisterLocationUpdates() {
        if (mDeveloperLocationManager != null) {
            // stop only sets a flag; a callback that is already posted sees it and stops
            // rescheduling itself.
            mDeveloperLocationManager.stop();
            mDeveloperLocationManager = null;
        }

        if (mLocationUpdateHandler != null) {
            LocationManager locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(mLocationUpdateHandler);
            mLocationUpdateHandler = null;
        }
    }

    /**
     * This class starts a periodic timer which will move the GPS position around in a square pattern.
     *
     */
    private class DeveloperLocationManager {

        private static final int ONE_SECOND_MS = 1000;
        // Delay before the first position update.
        private static final int TIMER_DELAY_MS = 100; // 0.1 second
        /**
         * Distance moved along a side per one-second tick.
         */
        private static final double DEGREES_PER_SECOND = 0.000125;
        // Right angle every 5 seconds, complete square every 20 seconds.
        private static final int SIDE_DURATION_SEC = 5;
        private static final int FULL_TOUR_SEC = SIDE_DURATION_SEC * 4;
        /**
         * Length of a side: 5 ticks of 0.000125 degrees. Within a side the offset only reaches 4
         * ticks, 0.0005, before the next side starts at this full length.
         */
        private static final double MAX_DEGREES = 0.000625;

        private final Location mStartAt;
        private SensorLocationUpdateHandler.LocationUpdateListener mListener;
        private boolean mStopRequested;
        private final long mStartTimestampSec;
        /**
         * The no-argument Handler binds to the Looper of the thread that creates this object, so
         * that thread needs a Looper, and the callbacks run on it.
         */
        private Handler mHandler = new Handler();
        private Runnable mUpdatePositionRunnable = new Runnable() {
            @Override
            public void run() {
                if (!mStopRequested) {
                    updatePosition();
                    // Reschedules itself every second until stop() has been called.
                    mHandler.postDelayed(mUpdatePositionRunnable, ONE_SECOND_MS);
                }
            }
        };

        DeveloperLocationManager(Location loc, SensorLocationUpdateHandler.LocationUpdateListener listener) {
            mListener = listener;
            mStartAt = loc;
            // Whole seconds, so positions change in one-second steps measured from construction.
            mStartTimestampSec = System.currentTimeMillis() / ONE_SECOND_MS;
        }

        void start() {
            mStopRequested = false;
            mHandler.postDelayed(mUpdatePositionRunnable, TIMER_DELAY_MS);
        }

        void stop() {
            mStopRequested = true;
        }

        private void updatePosition() {
            long currentTimestampSec = System.currentTimeMillis() / ONE_SECOND_MS;

            // Example: 33 s after the start, 33 % 20 = 13, so side = 2, multiplicator = 3 and
            // increase = 0.000375; the fix is then 0.00025 north and 0.000625 east of the start,
            // heading 180.
            int timestampSec = (int)((currentTimestampSec - mStartTimestampSec) % FULL_TOUR_SEC);

            int side = timestampSec / SIDE_DURATION_SEC;

            double multiplicator = timestampSec - (side * SIDE_DURATION_SEC);
            double increase = multiplicator * DEGREES_PER_SECOND;

            double latitude = mStartAt.getLatitude();
            double longitude = mStartAt.getLongitude();
            float bearing = 0.0f;

            switch (side) {
            case 0:
                bearing = 0.0f;
                latitude = latitude + increase;
                break; // Straight north.
            case 1:
                bearing = 90.0f;
                latitude = latitude + MAX_DEGREES;
                longitude = longitude + increase;
                break; // Straight east.
            case 2:
                bearing = 180.0f;
                latitude = latitude + (MAX_DEGREES - increase);
                longitude = longitude + MAX_DEGREES;
                break; // Straight south.
            case 3:
                bearing = 270.0f;
                longitude = longitude + (MAX_DEGREES - increase);
                break; // Straight west.
            default:
                throw new ArithmeticException("A square has four sides; no more, no less.");
            }

            // The copy constructor copies every field of the start fix, so only latitude,
            // longitude and bearing differ from it.
            Location location = new Location(mStartAt);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setBearing(bearing);

            mListener.onLocationUpdated(location);
        }
    }
}
