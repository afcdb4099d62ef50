/*
 * Converts between surface pixel positions and Location through the Map's toWorldCoordinate and
 * toScreenPoint. Only latitude and longitude are carried across. Results are rebuilt as a Location
 * or an android.graphics.Point.
 */
package com.obsatro.pnd.maplib;

import android.location.Location;

import com.obsatro.navkit.map.Coordinate;
import com.obsatro.navkit.map.Map;
import com.obsatro.navkit.map.Point;

class LocationConverterMichi extends LocationConverter
{
    private final Map mMap;

    LocationConverterMichi(final Map map)
    {
        super();
        mMap = map;
    }

    @Override
    public Location toLocation(final int surfaceX, final int surfaceY)
    {
        return toLocation(mMap.toWorldCoordinate(new Point(surfaceX, surfaceY)));
    }

    @Override
    public android.graphics.Point fromLocation(final Location location)
    {
        final Coordinate coordinate = new Coordinate(location.getLatitude(), location.getLongitude());
        final Point p = mMap.toScreenPoint(coordinate);
        return new android.graphics.Point(p.getX(), p.getY());
    }

    private Location toLocation(final Coordinate coords)
    {
        // Only latitude and longitude are filled in. The provider string is just a fixed label.
        final Location location = new Location("TomTom");
        location.setLatitude(coords.getLatitude());
        location.setLongitude(coords.getLongitude());
        return location;
    }

}
