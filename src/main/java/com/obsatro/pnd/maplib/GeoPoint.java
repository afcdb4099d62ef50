/*
 * Holds an immutable latitude and longitude in decimal degrees. The constructor clamps latitude to
 * [-90, 90] and wraps longitude into [-180, 180). Two points are equal when both coordinates
 * differ by less than 1e-7 degrees. The hash is built from values truncated to microdegrees.
 */
package com.obsatro.pnd.maplib;

import android.location.Location;

import com.obsatro.mapviewer2.mapviewer.TiMapViewer2WorldCoordinates;

import java.util.List;
import java.util.Locale;

/**
 * A geographical point on a map.
 */
public class GeoPoint
{
    private static final double LONGITUDE_LIMIT = 180D;
    private static final double LATITUDE_LIMIT = 90D;

    private final double mLatitude;
    private final double mLongitude;

    public GeoPoint(final Location location)
    {
        this(location.getLatitude(), location.getLongitude());
    }

    GeoPoint(final TiMapViewer2WorldCoordinates coords)
    {
        // Integer microdegrees are divided by 1e6, so 52123456 becomes 52.123456.
        this(LocationConverterRichfield.fromMicroDegreesToDecimal(coords.getLatitudeMicroDegrees()),
                LocationConverterRichfield.fromMicroDegreesToDecimal(coords.getLongitudeMicroDegrees()));
    }

    public GeoPoint(final double latitude, final double longitude)
    {
        mLatitude = clamp(latitude, -LATITUDE_LIMIT, LATITUDE_LIMIT);

        // Java % keeps the sign of the dividend, so the negative branch adds 360 before reducing
        // again. For example, 190 gives 370 % 360 = 10 and then -170. For -190, the first step
        // gives -10, then (350 % 360) - 180 = 170.
        final double x = (longitude + LONGITUDE_LIMIT) % (2 * LONGITUDE_LIMIT);
        if (longitude >= LONGITUDE_LIMIT)
        {
            mLongitude = x - LONGITUDE_LIMIT;
        }
        else if (longitude < -LONGITUDE_LIMIT)
        {
            mLongitude = (x + 2 * LONGITUDE_LIMIT) % (2 * LONGITUDE_LIMIT) - LONGITUDE_LIMIT;
        }
        else
        {
            mLongitude = longitude;
        }
    }

    public double getLatitude()
    {
        return mLatitude;
    }

    public double getLongitude()
    {
        return mLongitude;
    }

    /**
     * Plain arithmetic mean of the raw coordinates. Each term is divided by n first. An empty list
     * skips the loop and yields (0, 0).
     */
    static GeoPoint calculateCenterPoint(final List<GeoPoint> points)
    {
        double latitude = 0D;
        double longitude = 0D;
        final double n = points.size();
        for (final GeoPoint point : points)
        {
            longitude += point.getLongitude() / n;
            latitude += point.getLatitude() / n;
        }
        return new GeoPoint(latitude, longitude);
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (obj instanceof GeoPoint == false)
        {
            return false;
        }
        final GeoPoint p = (GeoPoint) obj;
        if (p == this)
        {
            return true;
        }
        return Math.abs(p.mLatitude - mLatitude) < 0.0000001D && Math.abs(p.mLongitude - mLongitude) < 0.0000001D;
    }

    @Override
    public int hashCode()
    {
        int result = 17;
        // Truncates to microdegrees, so latitude 52.3 adds 52300000.
        result = result + ((int) (mLatitude * 1e6));
        result = 31 * result + ((int) (mLongitude * 1e6));
        return result;
    }

    @Override
    public String toString()
    {
        // The default locale can use a comma as the decimal separator in the %f output.
        return String.format(Locale.getDefault(), "{ \"latitude\": \"%f\", \"longitude\": \"%f\" }", mLatitude, mLongitude);
    }

    private static double clamp(double val, double min, double max)
    {
        return Math.max(Math.min(val, max), min);
    }
}
