// Stand-in for com.obsatro.pnd.maplib.MarkerLayer of the TomTom MapLib SDK: the markers of one layer and its visibility and order, kept in Java.
package com.obsatro.pnd.maplib;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A layer of markers. Layer ids start above the ids of the built-in route (4) and traffic (5)
 * layers.
 */
public class MarkerLayer {
    private static final AtomicLong sNextId = new AtomicLong(16);

    private long mId = sNextId.getAndIncrement();
    private boolean mVisible = true;
    private long mLayerOrder;
    private final List<Marker> mMarkers = new ArrayList<Marker>();

    MarkerLayer() {
    }

    public long getId() {
        return mId;
    }

    void setId(long id) {
        mId = id;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisibility(boolean visible) {
        mVisible = visible;
    }

    /**
     * Creates a marker at the location and adds it to this layer.
     */
    public Marker createMarkerAt(double latitude, double longitude) throws MarkerOperationException {
        if (!MapUtils.isValidLocation(latitude, longitude)) {
            throw new MarkerOperationException("Invalid marker location " + latitude + ", " + longitude);
        }
        final Marker marker = new Marker(this, latitude, longitude);
        addMarker(marker);
        return marker;
    }

    /**
     * Adds a marker made for this layer.
     */
    public synchronized void addMarker(Marker marker) throws MarkerOperationException {
        if (marker.getLayer() != this) {
            throw new MarkerOperationException("Marker " + marker.getId() + " belongs to another layer");
        }
        if (!mMarkers.contains(marker)) {
            mMarkers.add(marker);
        }
    }

    /** A copy of the markers, in the order they were added. */
    public synchronized List<Marker> getMarkers() {
        return new ArrayList<Marker>(mMarkers);
    }

    public synchronized void removeMarker(Marker marker) {
        if (mMarkers.remove(marker)) {
            marker.setLayer(null);
        }
    }

    public synchronized void removeMarker(long markerId) {
        for (Marker marker : new ArrayList<Marker>(mMarkers)) {
            if (marker.getId() == markerId) {
                removeMarker(marker);
            }
        }
    }

    public synchronized void removeMarkers(long[] markerIds) {
        for (long markerId : markerIds) {
            removeMarker(markerId);
        }
    }

    /**
     * Applies a marker's changed location or icon; the marker must be in this layer.
     */
    public synchronized void updateMarker(Marker marker) throws MarkerOperationException {
        if (!mMarkers.contains(marker)) {
            throw new MarkerOperationException("Marker " + marker.getId() + " is not in layer " + mId);
        }
    }

    /** Draws this layer above the layer with the given id. */
    void setLayerOrder(long belowLayerId) {
        mLayerOrder = belowLayerId;
    }

    @Override
    public String toString() {
        return "MarkerLayer " + mId + " (" + mMarkers.size() + " markers, " + (mVisible ? "visible" : "hidden")
                + ", above " + mLayerOrder + ")";
    }
}
