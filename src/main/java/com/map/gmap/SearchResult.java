package com.map.gmap;

/**
 * One address found by a search, with its position.
 */
public class SearchResult {
    public final String Address;
    public final double Lat;
    public final double Lng;

    public SearchResult(String address, double lat, double lng) {
        Address = address;
        Lat = lat;
        Lng = lng;
    }
}
