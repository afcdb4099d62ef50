// Stand-in for com.obsatro.pnd.maplib.SensorLocationUpdateHandler of the TomTom MapLib SDK: forwards Android location updates.
package com.obsatro.pnd.maplib;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * A LocationListener that hands each new location to a LocationUpdateListener.
 */
class SensorLocationUpdateHandler implements LocationListener {

    /** Receives the sensor locations. */
    interface LocationUpdateListener {
        void onLocationUpdated(Location location);
    }

    private final LocationUpdateListener mListener;

    SensorLocationUpdateHandler(LocationUpdateListener listener) {
        mListener = listener;
    }

    @Override
    public void onLocationChanged(Location location) {
        mListener.onLocationUpdated(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Only locations matter here.
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Only locations matter here.
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Only locations matter here.
    }
}
