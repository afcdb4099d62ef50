// Stand-in for com.obsatro.pnd.maplib.Marker of the TomTom MapLib SDK: a marker kept in a MarkerLayer; the renderer that would draw it is not available.
package com.obsatro.pnd.maplib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A point on the map drawn with an icon. A marker is made for one layer; operations on a
 * marker whose layer has removed it fail with a MarkerOperationException.
 */
public class Marker implements Parcelable {
    private static final AtomicLong sNextId = new AtomicLong(1);
    private static final String PROVIDER = "TomTom";

    private final long mId;
    private MarkerLayer mLayer;
    private final Location mLocation = new Location(PROVIDER);
    private String mIconPath;
    private Object mTag;

    Marker(MarkerLayer markerLayer, double latitude, double longitude) {
        mId = sNextId.getAndIncrement();
        mLayer = markerLayer;
        mLocation.setLatitude(latitude);
        mLocation.setLongitude(longitude);
    }

    /**
     * Reads a marker written by writeToParcel; it belongs to no layer.
     */
    Marker(Parcel source) {
        mId = source.readLong();
        mLocation.setLatitude(source.readDouble());
        mLocation.setLongitude(source.readDouble());
        mLocation.setBearing(source.readFloat());
        mIconPath = source.readString();
    }

    public long getId() {
        return mId;
    }

    /** A copy of the marker's location. */
    public Location getLocation() {
        return new Location(mLocation);
    }

    public void setLocation(Location location) throws MarkerOperationException {
        checkLayer();
        mLocation.set(location);
    }

    /**
     * Draws the marker with the image file at the path.
     */
    public void setIcon(String path) throws FileNotFoundException, MarkerOperationException {
        checkLayer();
        if (path == null || !new File(path).isFile()) {
            throw new FileNotFoundException("No icon file " + path);
        }
        mIconPath = path;
    }

    /**
     * Draws the marker with the drawable, cached as an image file.
     */
    public void setIcon(Context context, Drawable image) throws FileNotFoundException, MarkerOperationException {
        checkLayer();
        setIcon(IconTools.cacheDrawable(context, image));
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    MarkerLayer getLayer() {
        return mLayer;
    }

    void setLayer(MarkerLayer layer) {
        mLayer = layer;
    }

    private void checkLayer() throws MarkerOperationException {
        if (mLayer == null) {
            throw new MarkerOperationException("Marker " + mId + " is not in a layer");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeDouble(mLocation.getLatitude());
        dest.writeDouble(mLocation.getLongitude());
        dest.writeFloat(mLocation.getBearing());
        dest.writeString(mIconPath);
    }

    @Override
    public String toString() {
        return "Marker " + mId + " at " + mLocation.getLatitude() + "," + mLocation.getLongitude();
    }
}
