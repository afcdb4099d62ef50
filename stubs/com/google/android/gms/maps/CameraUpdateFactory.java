// Stand-in for com.google.android.gms.maps.CameraUpdateFactory of Google Maps for Android (play-services-maps, not served by any registry).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Makes camera moves.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate("newCameraPosition " + position.target.latitude + "," + position.target.longitude
                + " zoom " + position.zoom, new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition from, int width, int height, float density) {
                return position;
            }
        });
    }

    /**
     * Moves the target only; zoom, tilt and bearing stay.
     */
    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate("newLatLng " + latLng.latitude + "," + latLng.longitude, new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition from, int width, int height, float density) {
                return new CameraPosition(latLng, from.zoom, from.tilt, from.bearing);
            }
        });
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate("zoomTo " + zoom, new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition from, int width, int height, float density) {
                return new CameraPosition(from.target, zoom, from.tilt, from.bearing);
            }
        });
    }

    /**
     * Centres the box and takes the greatest zoom at which it fits inside the map less padding
     * pixels on each side, facing north with no tilt. Applying it to a map that has no size yet
     * throws IllegalStateException, as the SDK does.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate("newLatLngBounds " + bounds + " padding " + padding, new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition from, int width, int height, float density) {
                if (width == 0 || height == 0) {
                    throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                            + "Most likely, layout has not yet occured for the map view.");
                }
                double west = WebMercator.x(bounds.southwest.longitude);
                double east = WebMercator.x(bounds.northeast.longitude);
                if (east < west) {
                    east += 1.0;
                }
                double north = WebMercator.y(bounds.northeast.latitude);
                double south = WebMercator.y(bounds.southwest.latitude);
                double spanX = (east - west) * 256.0 * density;
                double spanY = (south - north) * 256.0 * density;
                double roomX = Math.max(1, width - 2 * padding);
                double roomY = Math.max(1, height - 2 * padding);
                double scale = Math.min(spanX > 0 ? roomX / spanX : Double.MAX_VALUE,
                        spanY > 0 ? roomY / spanY : Double.MAX_VALUE);
                float zoom = scale == Double.MAX_VALUE ? WebMercator.MAX_ZOOM
                        : (float) (Math.log(scale) / Math.log(2.0));
                LatLng center = new LatLng(WebMercator.latitude((north + south) / 2.0),
                        WebMercator.longitude((west + east) / 2.0));
                return new CameraPosition(center, zoom, 0, 0);
            }
        });
    }
}
