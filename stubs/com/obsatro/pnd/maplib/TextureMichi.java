// Stand-in for com.obsatro.pnd.maplib.TextureMichi of the TomTom MapLib SDK: a texture handed to the NavKit map as an image file URI.
package com.obsatro.pnd.maplib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The NavKit map loads textures from files, so the drawable resource is written to a PNG file in
 * the cache once and addressed by its URI.
 */
class TextureMichi extends Texture {
    private static final String TAG = TextureMichi.class.getSimpleName();
    private Uri mUri;

    TextureMichi(Context context, int textureResourceId) {
        super(context, textureResourceId);
    }

    /**
     * Writes the resource image to the cache, unless already done. Filtering is chosen by the
     * map, so the flag does not apply here.
     */
    @Override
    void loadTexture(boolean filter) {
        if (mUri != null) {
            return;
        }
        final Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), mResourceId);
        if (bitmap == null) {
            Log.e(TAG, "Resource " + mResourceId + " is not an image");
            return;
        }
        mWidth = bitmap.getWidth();
        mHeight = bitmap.getHeight();
        final File file = new File(mContext.getCacheDir(), "maplib_texture_" + mResourceId + ".png");
        try {
            final FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            mUri = Uri.fromFile(file);
        } catch (IOException e) {
            Log.e(TAG, "Cannot write texture " + file, e);
        }
    }

    /** The file URI of the texture image, null until loadTexture succeeded. */
    Uri getUri() {
        return mUri;
    }
}
