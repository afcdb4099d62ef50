// Stand-in for com.here.android.mpa.mapping.Map of the HERE Android SDK 3.x (not served by any registry).
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The map a MapView shows. It keeps its centre, zoom level (0 to 20), orientation, scheme and the
 * objects placed on it; there is no map data to draw.
 */
public class Map {
    public static final float MOVE_PRESERVE_ORIENTATION = -1.0f;
    private static final double MAX_ZOOM = 20.0;

    public enum Animation {
        NONE, LINEAR, BOW
    }

    /** Scheme names for setMapScheme. */
    public static final class Scheme {
        public static final String NORMAL_DAY = "normal.day";
        public static final String NORMAL_NIGHT = "normal.night";

        private Scheme() {
        }
    }

    /** The objects placed, oldest first. */
    final List<MapObject> objects = new ArrayList<MapObject>();
    private GeoCoordinate mCenter = new GeoCoordinate(0, 0);
    private double mZoomLevel = 2.0;
    private float mOrientation = 0.0f;
    private String mScheme = Scheme.NORMAL_DAY;

    public void setMapScheme(String scheme) {
        mScheme = scheme;
    }

    public GeoCoordinate getCenter() {
        return mCenter;
    }

    public void setCenter(GeoCoordinate center, Animation animation) {
        mCenter = center;
    }

    public double getZoomLevel() {
        return mZoomLevel;
    }

    public void setZoomLevel(double level) {
        mZoomLevel = Math.max(0.0, Math.min(MAX_ZOOM, level));
    }

    public void setOrientation(float degrees) {
        mOrientation = ((degrees % 360.0f) + 360.0f) % 360.0f;
    }

    public boolean addMapObject(MapObject object) {
        if (objects.contains(object)) {
            return false;
        }
        return objects.add(object);
    }

    public boolean removeMapObject(MapObject object) {
        return objects.remove(object);
    }

    /**
     * What the map shows: its centre, zoom and scheme, then a line for each marker and route.
     */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(String.format(Locale.US, "centre %s zoom %.1f%s", at(mCenter), mZoomLevel,
                Scheme.NORMAL_NIGHT.equals(mScheme) ? ", night scheme" : ""));
        for (MapObject o : objects) {
            if (o instanceof MapMarker) {
                out.append("\n  marker '").append(((MapMarker) o).getTitle()).append("' at ").append(at(((MapMarker) o).getCoordinate()));
            } else if (o instanceof MapRoute) {
                List<GeoCoordinate> line = ((MapRoute) o).getRoute().getRouteGeometry();
                out.append("\n  route of ").append(line.size()).append(" points from ").append(at(line.get(0)))
                        .append(" to ").append(at(line.get(line.size() - 1)));
            }
        }
        return out.toString();
    }

    private static String at(GeoCoordinate p) {
        return String.format(Locale.US, "%.4f,%.4f", p.getLatitude(), p.getLongitude());
    }

    /**
     * Centres the box; the zoom level stays, as there is no view size to fit it to.
     * MOVE_PRESERVE_ORIENTATION keeps the orientation, any other value sets it.
     */
    public void zoomTo(GeoBoundingBox box, Animation animation, float orientation) {
        mCenter = box.getCenter();
        if (orientation != MOVE_PRESERVE_ORIENTATION) {
            setOrientation(orientation);
        }
    }
}
