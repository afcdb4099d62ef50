// Part of the stand-in for Google Maps for Android (play-services-maps, not served by any registry): the map projection.
package com.google.android.gms.maps;

/**
 * The Web Mercator projection the map uses. Coordinates are in world units: the whole world is
 * 1 x 1, x grows east from the 180th meridian and y grows south from about 85 degrees north. At
 * zoom z the world is 256 * 2^z dp wide.
 */
final class WebMercator {
    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;

    private WebMercator() {
    }

    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double y(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitude(double y) {
        return 90.0 - 360.0 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)) / Math.PI;
    }

    /**
     * The world's width in pixels at the given zoom.
     */
    static double worldPixels(float zoom, float density) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }
}
