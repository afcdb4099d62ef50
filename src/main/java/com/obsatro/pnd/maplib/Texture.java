/*
 * Abstract base for a texture drawn from an Android resource, holding its context, resource ID,
 * pixel size and an alpha kept between 0 and 1. The constructor rejects IDs the resources cannot
 * resolve, and subclasses fill width and height in loadTexture.
 */
package com.obsatro.pnd.maplib;

import android.content.Context;
import android.content.res.Resources;

abstract class Texture {
    protected final Context mContext;
    protected final int mResourceId;
    protected int           mWidth;
    protected int mHeight;
    private float mAlpha = 1.0f;

    protected Texture(Context context, int textureResourceId) {
        mContext = context;
        mResourceId = textureResourceId;
        if (!resourceExists()) {
            throw new IllegalArgumentException("Cannot load resource with ID " + textureResourceId);
        }
    }

    abstract void loadTexture(boolean filter);

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public float getAlpha() {
        return mAlpha;
    }

    public void setAlpha(float alpha) {
        // Clamps into 0 to 1: 1.5 is stored as 1.0 and -0.2 as 0.0.
        mAlpha = Math.max(0.0f, Math.min(1.0f, alpha));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Texture)) {
            return false;
        }
        Texture other = (Texture) o;
        // Alpha, width and height are mutable, so equality and hashCode change after setAlpha or
        // after loading.
        return mContext.equals(other.mContext) &&
               mResourceId == other.mResourceId &&
               Math.abs(mAlpha - other.mAlpha) < 1.0e-8f &&
               mWidth == other.mWidth &&
               mHeight == other.mHeight;
    }

    @Override
    public int hashCode() {
        int result = mContext.hashCode() + 1;
        result *= 3;
        result += mResourceId;
        result *= 5;
        result += (int) (1000.0f * mAlpha);
        result *= 7;
        result += mWidth;
        result *= 13;
        result += mHeight;
        return result;
    }

    /**
     * Resolving the drawable is the existence test. A missing ID (NotFoundException) or a null
     * context or resources (NullPointerException) yields false.
     */
    private boolean resourceExists() {
        try {
            Resources resources = mContext.getResources();
			resources.getDrawable(mResourceId);
            return true;
        } catch (NullPointerException e) {
        } catch (Resources.NotFoundException e) {
        }
        return false;
    }
}
