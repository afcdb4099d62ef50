/*
 * An OpenGL ES 2.0 texture loaded from a resource bitmap. mTextureId is -1 while no GL texture
 * exists. loadTexture creates and fills one only then, and delete releases it and resets the ID to
 * -1, so a later loadTexture builds it again. The GL calls need a current GL context on the
 * calling thread.
 */
package com.obsatro.pnd.maplib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

class TextureRichfield extends Texture {
    private int mTextureId = -1;

    public TextureRichfield(final Context context, final int textureResourceId) {
        super(context, textureResourceId);
    }

    public void delete() {
        GLES20.glDeleteTextures(1, new int[] { mTextureId }, 0);
        mTextureId = -1;
    }

    @Override
    void loadTexture(boolean filter) {
        if (mTextureId != -1) {
            return;
        }
        acquireId();
        // Sets the unpack alignment to one byte, so rows without padding are read correctly.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
        int f = filter ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, f);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, f);
        // REPEAT wrapping lets texture coordinates outside 0 to 1 tile the image.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Without density scaling the decoded size matches the image file, and that size is what
        // mWidth and mHeight record.
        options.inScaled = false;
        Bitmap textureBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                                                            mResourceId, options);
        mWidth = textureBitmap.getWidth();
        mHeight = textureBitmap.getHeight();
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, textureBitmap, 0);
        textureBitmap.recycle();

        OpenGL.errorCheck();
    }

    private void acquireId() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        mTextureId = ids[0];
    }

    int getId() {
        return mTextureId;
    }
}
