package com.directions;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.map.gmap.GMapControl;
import com.model.google.directions.Directions;
import com.rest.client.GoogleApiServiceAdapter;

import java.util.ArrayList;
import java.util.List;

import mkc.drivelinq.drivelinq;

/**
 * Asks the Directions web service for the route from the first point to the second and draws its
 * overview on the map as one polyline. Nothing is drawn when the REST client was not built
 * (SetItems5 bit 0x10000 off), the request fails or the service finds no route.
 */
public class DirectionsAsyncTask extends AsyncTask<LatLng, Void, PolylineOptions> {
    private static final String TAG = "DirectionsAsyncTask";
    private static final int ROUTE_COLOR = 0xCC1976D2;
    private static final float ROUTE_WIDTH = 10.0f;

    private GMapControl mMap;

    public DirectionsAsyncTask(GMapControl map) {
        mMap = map;
    }

    /**
     * The request blocks this worker thread until the answer arrives. Retrofit reports a failed
     * request with an unchecked RetrofitError, which is logged.
     */
    @Override
    protected PolylineOptions doInBackground(LatLng... ends) {
        GoogleApiServiceAdapter api = drivelinq.googleApi();
        if (api == null || ends.length < 2) {
            return null;
        }
        try {
            Directions directions = api.directions(ends[0].latitude + "," + ends[0].longitude,
                    ends[1].latitude + "," + ends[1].longitude, "false");
            if (directions == null || directions.routes == null || directions.routes.isEmpty()
                    || directions.routes.get(0).overviewPolyline == null) {
                Log.e(TAG, "No route: " + (directions == null ? "no answer" : directions.status));
                return null;
            }
            return new PolylineOptions()
                    .addAll(decode(directions.routes.get(0).overviewPolyline.points))
                    .color(ROUTE_COLOR)
                    .width(ROUTE_WIDTH);
        } catch (RuntimeException e) {
            Log.e(TAG, "Directions failed: " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(PolylineOptions route) {
        if (route != null) {
            mMap.addPolyline(route);
        }
    }

    /**
     * Decodes Google's encoded polyline: each value is the difference from the previous one in
     * 1e-5 degrees, zigzag-signed and sent 5 bits per character, offset by 63, low bits first,
     * with 0x20 set on every character but the last. Latitude and longitude alternate. Example:
     * "_p~iF~ps|U" is (38.5, -120.2).
     */
    static List<LatLng> decode(String encoded) {
        List<LatLng> points = new ArrayList<LatLng>();
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int shift = 0, result = 0, b;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            points.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return points;
    }
}
