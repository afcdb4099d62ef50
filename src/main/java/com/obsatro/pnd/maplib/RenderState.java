/*
 * Holds the per-draw settings that a Renderable's render method receives: color, primitive type,
 * texture and its coordinates, line width, anchor point and shader program. Each setter stores the
 * given reference as is, each getter returns it, and clear() puts every field back to its default.
 */
package com.obsatro.pnd.maplib;

import java.nio.FloatBuffer;

class RenderState {
    private float[] mColor;
    private PrimitiveType mPrimitiveType;
    private TextureRichfield mTexture;
    private FloatBuffer mTextureCoordinates;
    private float mLineWidth;
    private GeoPoint mAnchorPoint;
    private ShaderProgram mShaderProgram;

    /**
     * Starts from the same defaults clear() sets: line width 1, TRIANGLES, and null for every
     * other field.
     */
    public RenderState() {
        clear();
    }

    /**
     * Clears all set states.
     */
    public void clear() {
        mShaderProgram = null;
        mColor = null;
        mLineWidth = 1f;
        mPrimitiveType = PrimitiveType.TRIANGLES;
        mTexture = null;
        mTextureCoordinates = null;
        mAnchorPoint = null;
    }


    public float[] getColor() {
        return mColor;
    }

    /**
     * Stores the caller's array itself, so later writes to that array change the color this state
     * reports.
     */
    public void setColor(float[] color) {
        mColor = color;
    }

    public PrimitiveType getPrimitiveType() {
        return mPrimitiveType;
    }

    public void setPrimitiveType(PrimitiveType primitiveType) {
        mPrimitiveType = primitiveType;
    }

    public TextureRichfield getTexture() {
        return mTexture;
    }

    public void setTexture(TextureRichfield texture) {
        mTexture = texture;
    }

    public FloatBuffer getTextureCoordinates() {
        return mTextureCoordinates;
    }

    public void setTextureCoordinates(FloatBuffer textureCoordinates) {
        mTextureCoordinates = textureCoordinates;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }

    public GeoPoint getAnchorPoint() {
        return mAnchorPoint;
    }

    public void setAnchorPoint(GeoPoint anchorPoint) {
        mAnchorPoint = anchorPoint;
    }

    public ShaderProgram getShaderProgram() {
        return mShaderProgram;
    }

    public void setShaderProgram(ShaderProgram shaderProgram) {
        mShaderProgram = shaderProgram;
    }
}
