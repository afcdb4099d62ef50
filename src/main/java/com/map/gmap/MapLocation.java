/*
 * Holds a named, typed map point as integer microdegrees and, when the four-argument constructor
 * is used, also as a LatLng.
 */
package com.map.gmap;

import com.google.android.gms.maps.model.LatLng;

public class MapLocation {
	/**
	 * Values for mType; the three-argument constructor always sets TYPE_LOCATION.
	 */
	public static final int TYPE_LOCATION	= 0;
	public static final int TYPE_VEHICLE	= 1;
	public static final int TYPE_PICKUP 	= 2;
	public static final int TYPE_DROPOFF	= 3;
	private GeoPoint mPoint 	= null;
	private LatLng mLL 			= null;
	private String mName 		= "";
	private int mType			= TYPE_LOCATION;

	public MapLocation(String name, double latitude, double longitude) {
		mName	= name;
		mType	= TYPE_LOCATION;
		// The cast truncates toward zero, so 51.5000007 becomes 51500000. This constructor leaves
		// mLL null, so getLatLng returns null for such locations.
		mPoint 	= new GeoPoint((int)(latitude * 1E6), (int)(longitude *1E6));
	}
	public MapLocation(String name, int type, double latitude, double longitude) {
		mName	= name;
		mType	= type;
		mPoint 	= new GeoPoint((int)(latitude * 1E6), (int)(longitude *1E6));	
		// The coordinates pass through float first, which keeps only about seven significant
		// digits.
		mLL		= new LatLng((float)latitude, (float)longitude);
	}
	public LatLng getLatLng() {
		return mLL;
	}
	public GeoPoint getPoint() {
		return mPoint;
	}
	public String getName() {
		return mName;
	}
	public int getType() {
		return mType;
	}
}
