// Stand-in for com.obsatro.pnd.maplib.IconTools of the TomTom MapLib SDK: icons as image files in the app's storage.
package com.obsatro.pnd.maplib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Renders drawables to bitmaps and stores bitmaps as PNG files the renderer can load by path.
 */
final class IconTools {
    private static final String TAG = IconTools.class.getSimpleName();
    private static final String ICON_DIRECTORY = "maplib_icons";

    private IconTools() {
    }

    /**
     * Writes the drawable to a PNG file in the cache and returns its path.
     */
    static String cacheDrawable(Context context, Drawable drawable) throws FileNotFoundException {
        final File file = new File(iconDirectory(context.getCacheDir()), UUID.randomUUID() + ".png");
        writePng(drawableToBitmap(drawable), file);
        return file.getAbsolutePath();
    }

    /** The drawable's own bitmap, or the drawable drawn on a new bitmap of its size (at least 1x1). */
    static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        final int width = Math.max(1, drawable.getIntrinsicWidth());
        final int height = Math.max(1, drawable.getIntrinsicHeight());
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Writes the bitmap to a PNG file in the app's files and returns its path, or null when it
     * cannot be written.
     */
    static String saveImageToInternalStorage(Context context, Bitmap bitmap) {
        final File file = new File(iconDirectory(context.getFilesDir()), UUID.randomUUID() + ".png");
        try {
            writePng(bitmap, file);
            return file.getAbsolutePath();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Cannot save icon " + file, e);
            return null;
        }
    }

    private static File iconDirectory(File parent) {
        final File directory = new File(parent, ICON_DIRECTORY);
        directory.mkdirs();
        return directory;
    }

    private static void writePng(Bitmap bitmap, File file) throws FileNotFoundException {
        final FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                Log.w(TAG, "Cannot close " + file, e);
            }
        }
    }
}
