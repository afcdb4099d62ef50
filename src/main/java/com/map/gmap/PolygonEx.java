package com.map.gmap;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

/**
 * One zone on the map: its outline polygon and its caption marker, with the zone's value and
 * alias. Removing the zone means removing both.
 */
public class PolygonEx {
    public int Val;
    public String Alias;
    public Polygon pol;
    public Marker mk;

    public PolygonEx(int val, String alias, Polygon polygon, Marker caption) {
        Val = val;
        Alias = alias;
        pol = polygon;
        mk = caption;
    }
}
