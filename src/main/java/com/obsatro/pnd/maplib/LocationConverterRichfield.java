/*
 * Converts between surface pixels, viewport coordinates, world coordinates and Location by
 * chaining calls through the view control. Each intermediate wrapper object is released with
 * delete() as soon as the next one is built. Objects returned from toViewportCoords,
 * toSurfaceCoords and toWorldCoords become the caller's to delete. Degrees cross the boundary as
 * integer microdegrees.
 */
package com.obsatro.pnd.maplib;

import android.graphics.Point;
import android.location.Location;

import com.obsatro.mapviewer2.MapViewer2Wrapper;
import com.obsatro.mapviewer2.mapviewer.TiMapViewer2SurfaceCoordinates;
import com.obsatro.mapviewer2.mapviewer.TiMapViewer2ViewportCoordinates;
import com.obsatro.mapviewer2.mapviewer.TiMapViewer2ViewportCoordinatesCheckedResult;
import com.obsatro.mapviewer2.mapviewer.TiMapViewer2WorldCoordinates;

class LocationConverterRichfield extends LocationConverter
{
    private final MapViewer2Wrapper mMapViewer;

    LocationConverterRichfield(final MapViewer2Wrapper mapViewer)
    {
        super();
        mMapViewer = mapViewer;
    }

    @Override
    public Location toLocation(final int surfaceX, final int surfaceY)
    {
        final TiMapViewer2SurfaceCoordinates sc = new TiMapViewer2SurfaceCoordinates(surfaceX, surfaceY);
        final Location result = toLocation(sc);
        // The coordinates object is deleted only after the Location has been built from it.
        sc.delete();
        return result;
    }

    @Override
    public Point fromLocation(final Location location)
    {
        // sc comes from toSurfaceCoords, so this method owns it and deletes it after copying x and
        // y.
        final TiMapViewer2SurfaceCoordinates sc = toSurfaceCoords(location);
        final Point result = new android.graphics.Point(sc.getSurfaceX(), sc.getSurfaceY());
        sc.delete();
        return result;
    }

    Location toLocation(final TiMapViewer2ViewportCoordinates vc)
    {
        final TiMapViewer2WorldCoordinates wc = mMapViewer.GetViewControl().GetWorldCoordinates(vc);
        final Location location = toLocation(wc);
        wc.delete();
        return location;
    }

    Location toLocation(final TiMapViewer2SurfaceCoordinates sc)
    {
        final TiMapViewer2ViewportCoordinates vc = mMapViewer.GetViewControl().GetViewportCoordinates(sc);

        final Location location = toLocation(vc);
        vc.delete();
        return location;
    }

    TiMapViewer2ViewportCoordinates toViewportCoords(final Location location)
    {
        final TiMapViewer2WorldCoordinates wc = toWorldCoords(location);
        final TiMapViewer2ViewportCoordinatesCheckedResult check = mMapViewer.GetViewControl().GetViewportCoordinates(wc);
        wc.delete();
        // The checked result is returned as viewport coordinates, and the caller must delete it.
        return check;
    }

    TiMapViewer2SurfaceCoordinates toSurfaceCoords(final Location location)
    {
        final TiMapViewer2ViewportCoordinates vc = toViewportCoords(location);

        // The viewport object from toViewportCoords is deleted here once the surface coordinates
        // exist.
        final TiMapViewer2SurfaceCoordinates sc = mMapViewer.GetViewControl().GetSurfaceCoordinates(vc);
        vc.delete();
        return sc;
    }

    Location toLocation(final TiMapViewer2WorldCoordinates coords)
    {
        final Location location = new Location("TomTom");
        location.setLatitude(fromMicroDegreesToDecimal(coords.getLatitudeMicroDegrees()));
        location.setLongitude(fromMicroDegreesToDecimal(coords.getLongitudeMicroDegrees()));
        return location;
    }

    TiMapViewer2WorldCoordinates toWorldCoords(final Location location)
    {
        final TiMapViewer2WorldCoordinates coords = new TiMapViewer2WorldCoordinates();
        coords.setLatitudeMicroDegrees(fromDecimalToMicroDegrees(location.getLatitude()));
        coords.setLongitudeMicroDegrees(fromDecimalToMicroDegrees(location.getLongitude()));
        return coords;
    }

    static double fromMicroDegreesToDecimal(final int microDegrees)
    {
        return microDegrees / 1E06;
    }

    static int fromDecimalToMicroDegrees(final double decimalDegrees)
    {
        // The int cast truncates toward zero. For example, 52.1234567 becomes 52123456, and
        // -4.5000005 becomes -4500000.
        return (int) (decimalDegrees * 1E06);
    }
}
