package com.obsatro.pnd.maplib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.FileNotFoundException;

/**
 * Class for representing a {@link Marker} to denote a geographic location, rotating correctly depending on the given bearing.
 * <p>
 * Available features:
 * <ul>
 * <li>Horizontal rotation.</li>
 * </ul>
 */
class LocationMarker extends Marker {
    /** Tag for log purpose. */
    private static final String TAG = LocationMarker.class.getSimpleName();

    /** The amount of possible directions the marker will support. */
    private static final int DIRECTION_COUNT = 36;
    /** The width of the "segments" that determines when a specific direction is used. */
    private static final float SECTOR_SIZE = 360f / DIRECTION_COUNT;

    /** The cache path of the icons. The icon for direction 0 is on path 0, the icon for direction 10 is on path 1 and so forth. */
    private volatile String[] mIconsCachePath;
    /** Incremented on each call to initHeadingIcons; only the thread of the latest call may publish its icons. */
    private int mIconsGeneration;


    /**
     * Create a Marker representing a location.
     */
    LocationMarker(MarkerLayer markerLayer) {
        // Without a position the marker starts at latitude 0, longitude 0.
        this(markerLayer, 0, 0);
    }

    /**
     * Create a Marker representing a location.
     */
    LocationMarker(MarkerLayer markerLayer, double latitude, double longitude) {
        super(markerLayer, latitude, longitude);
    }

    /**
     * Sets the location for this marker.
     * @param location The location to put the marker.
     * @throws MarkerOperationException If not applied to a Marker added to a Layer.
     */
    @Override
    public void setLocation(Location location) throws MarkerOperationException {
        // The public entry point always uses the location's bearing when it picks the icon.
        setLocation(location, true);
    }

    /**
     * Sets the location for this marker with implicit bearing parameter.
     *
     * @param location The location to put the marker.
     * @param useBearing Whether to include bearing from the location or not.
     * @throws MarkerOperationException If not applied to a Marker added to a Layer.
     */
    void setLocation(final Location location, boolean useBearing) throws MarkerOperationException {
        // The position is updated before the icon check, so the marker moves even while the
        // rotated icons are still being generated.
        super.setLocation(location);
        // mIconsCachePath stays null until the thread started by initHeadingIcons has filled every
        // direction. Until then the icon set by setIcon stays in place.
        final String[] iconsCachePath = mIconsCachePath;
        if (iconsCachePath == null) {
            // Not set yet
            return;
        }

        try {
            // With useBearing false, the icon for direction 0 (unrotated) is used.
            float bearing = useBearing ? location.getBearing() : 0.0f;

            // Calculates the nearest segment to use, bearing is shifted half a segment to get the correct segment
            int cachePathId = (int) ((bearing + (SECTOR_SIZE / 2f)) / SECTOR_SIZE);
            // SECTOR_SIZE is 10 degrees. Bearing 14 gives (14 + 5) / 10 = 1.9, which is index 1.
            // Bearing 356 gives 36.1, which is index 36 and wraps to 0.
            if (cachePathId == DIRECTION_COUNT) {
                // The bearing was so close to 360 that it should be displayed with the first icon
                cachePathId = 0;
            }

            // For bearings in [0, 360) the index here is in 0..35.
            super.setIcon(iconsCachePath[cachePathId]);
        } catch (FileNotFoundException | MarkerOperationException e) {
            Log.e(TAG, "Error when trying to set location", e);
        }
    }

    /**
     * Set a {@link Drawable} as rendering for this <code>Marker</code>.
     * To set rendering use either {@code setIcon(DRAWABLE)} or {@code setIcon(PATH)}.
     * @param context The context to use for accessing cache storage.
     * @param image The {@link Drawable} that will be used for rendering.
     * @throws FileNotFoundException If the given Drawable cannot be cached for some reason.
     * @throws MarkerOperationException If not applied to a Marker added to a Layer.
     */
    @Override
    public void setIcon(Context context, Drawable image) throws FileNotFoundException, MarkerOperationException {
        // The old icon set is cleared before the new thread starts, so setLocation stops picking
        // icons made from the previous drawable.
        initHeadingIcons(context, image);

        // Defaults to the first icon but will be replaced when setLocation is used
        super.setIcon(IconTools.cacheDrawable(context, image));
    }

    /**
     * Builds DIRECTION_COUNT rotated copies of the drawable, one per 10 degree step, on a new
     * thread for each call.
     */
    private void initHeadingIcons(final Context context, final Drawable drawable) {
        // Clear previous icons
        final int generation;
        synchronized (this) {
            mIconsCachePath = null;
            generation = ++mIconsGeneration;
        }

        // Generate new icons async, so the drawable rotations can't block the calling thread
        new Thread() {
            @Override
            public void run() {
                final Bitmap inputImage = IconTools.drawableToBitmap(drawable);
                String[] cachePath = new String[DIRECTION_COUNT];
                for (int step = 0; step < cachePath.length; step++) {
                    // Step 0 is 0 degrees and step 35 is 350 degrees.
                    float rotation = step * SECTOR_SIZE;
                    Bitmap outputImage = transformIcon(inputImage, rotation);
                    String filePath = IconTools.saveImageToInternalStorage(context, outputImage);
                    cachePath[step] = filePath;
                }

                // The array is assigned only after every entry has been written, and only if no newer
                // call has started since.
                synchronized (LocationMarker.this) {
                    if (generation == mIconsGeneration) {
                        mIconsCachePath = cachePath;
                    }
                }
            }
        }.start();
    }

    /**
     * The icon is rotated about its centre onto a canvas of the same size, so content rotated past
     * the original bounds is cut off.
     */
    private Bitmap transformIcon(Bitmap input, float rotation) {
        Bitmap output = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.rotate(rotation, input.getWidth() / 2f, input.getHeight() / 2f);
        canvas.drawBitmap(input, 0, 0, null);

        return output;
    }


    /**
     * No longer supported.
     */
    @Deprecated
    LocationMarker(Parcel source) {
        super(source);
    }

    /**
     * No longer supported.
     */
    @Deprecated
    public static final Parcelable.Creator<LocationMarker> CREATOR = new Parcelable.Creator<LocationMarker>() {
       @Override
       @Deprecated
       public LocationMarker createFromParcel(Parcel parcel) {
           return new LocationMarker(parcel);
       }

       @Override
       @Deprecated
       public LocationMarker[] newArray(int size) {
           return new LocationMarker[size];
       }
    };
}
