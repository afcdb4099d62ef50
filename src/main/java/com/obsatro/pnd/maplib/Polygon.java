package com.obsatro.pnd.maplib;

import android.content.Context;

import com.obsatro.navkit.map.Color;
import com.obsatro.navkit.map.Coordinate;
import com.obsatro.navkit.map.Layer;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a polygon to be drawn onto the {@link MapView}. To configure a polygon you need to use
 * PolygonBuilder.
 */
public class Polygon extends Primitive {

    /**
     * Scale factors for polygon stroke widths, keyed by level of detail.
     */
    private static Map<Double, Double> POLYGON_STROKE_WIDTHS_SCALE_FACTORS =
        new HashMap<Double, Double>();

    /**
     * Level of detail with the smallest stroke width scale.
     */
    private static final double LOD_MAXIMUM = 0;
    /**
     * Medium level for stroke width scale.
     */
    private static final double LOD_MEDIUM = 10;
    /**
     * Level of detail with the full stroke width.
     */
    private static final double LOD_MIMIMUM = 19;

    /**
     * Maximum value for color component.
     */
    private static final float COLOR_COMPONENT_MAX = 255f;

    // calculate scale of width
    static {
        // Keys are zoom levels and values scale the border width. For a width of 5 the stroke is
        // 5.0 at 19, 0.5 at 10 and 0.05 at 0. The map is read-only after this block, and HashMap
        // gives no ordering for the entries.
        POLYGON_STROKE_WIDTHS_SCALE_FACTORS.put(Double.valueOf(LOD_MIMIMUM), 1.0);
        POLYGON_STROKE_WIDTHS_SCALE_FACTORS.put(Double.valueOf(LOD_MEDIUM), 0.1);
        POLYGON_STROKE_WIDTHS_SCALE_FACTORS.put(Double.valueOf(LOD_MAXIMUM), 0.01);
        POLYGON_STROKE_WIDTHS_SCALE_FACTORS =
            Collections.unmodifiableMap(POLYGON_STROKE_WIDTHS_SCALE_FACTORS);
    }

    /**
     * Flat x,y pairs, COORDINATES_PER_VERTEX floats per vertex. It feeds both the border buffer
     * and hit testing.
     */
    private final FloatBuffer mBorderCoordinates;
    /**
     * Triangles tessellated from the border, used for the fill pass.
     */
    private final FloatBuffer mFilledCoordinates;
    private final List<GeoPoint> mPoints;


    private float[] mStrokeColor;
    private float mBorderWidth;
    private float[] mFillColor;
    private GeoPoint mCenterPoint;

    private VertexBuffer mBorderBuffer;
    private VertexBuffer mFillBuffer;

    private Texture mTexture;

    private com.obsatro.navkit.map.Polygon mPolygon;
    private Layer mLayer;
    /**
     * Set by changes that the native map object can't take in place. It is read and cleared by
     * needsRebuilding().
     */
    private boolean mNeedsRebuilding = false;


    /**
     * <code>Polygon</code> constructor.
     *
     * @param newBuilder A builder which contains configuration.
     */
    Polygon(final PolygonBuilder newBuilder) {
        // The setters run while mPolygon is still null and no listener is registered, so they only
        // store values. In texture mode mFillColor stays null, and addTo, equals and hashCode
        // accept that.
        super(newBuilder.isVisible(),
              newBuilder.isSelectable(),
              newBuilder.getZIndex());

        mBorderCoordinates = DataBufferUtilities.generateBufferFromPoints(newBuilder.getPoints());
        final Tessellator tess = new Tessellator();
        mFilledCoordinates = tess.tesselate(mBorderCoordinates);
        mPoints = newBuilder.getPoints();
        setBorderColor(newBuilder.getBorderColor());
        if (newBuilder.isTextureMode()) {
            setTexture(newBuilder.getContext(), newBuilder.getTextureId());
            // Must come after setTexture, because setTextureAlpha does nothing while mTexture is
            // null.
            setTextureAlpha(newBuilder.getTextureAlpha());
        } else {
            setFillColor(newBuilder.getFillColor());
        }
        mBorderWidth = newBuilder.getBorderWidth();
        mCenterPoint = GeoPoint.calculateCenterPoint(newBuilder.getPoints());
    }

    /**
     * Determine if renderable needs rebuild (primitive will be removed from map and added again
     * after call of this method).
     *
     * @return true if renderable needs rebuild.
     */
    public boolean needsRebuilding() {
        // Read-and-clear: a second call returns false until something requests a rebuild again.
        final boolean result = mNeedsRebuilding;
        mNeedsRebuilding = false;
        return result;
    }

    protected void requestRebuilding() {
        mNeedsRebuilding = true;
    }

    /**
     * Overwrites current color with one passed as parameter.
     *
     * <p>If color had some types of transparency, it will be applied automatically.<br>
     * Assigning new color will initiate redrawing of <code>Polygon</code>.</p>
     *
     * @param color New color for border of <code>Polygon</code>.
     */
    public void setBorderColor(final int color) {
        mStrokeColor = ColorUtilities.colorToRGBA(color);

        // The native stroke is only touched while a border is drawn (width above 0). The stored
        // color is used on the next addTo.
        if (null != mPolygon && mBorderWidth > 0) {
            mPolygon.setStrokeColor(new Color(mStrokeColor[0], mStrokeColor[1], mStrokeColor[2],
                                              mStrokeColor[3]));
        }

        notifyDataChanged();
    }

    /**
     * Returns current color for border of <code>Polygon</code>.
     *
     * @return Color for border of <code>Polygon</code>.
     */
    public int getBorderColor() {
        return ColorUtilities.colorFromRGBA(mStrokeColor);
    }

    /**
     * Overwrites current color with one passed as parameter. <br>
     * If color had some types of transparency, it will be applied automatically.
     *
     * <p>Assigning new color will initiate redrawing of <code>Polygon</code>.</p>
     *
     * @param color New fill color for <code>Polygon</code>.
     */
    public void setFillColor(final int color) {
        mFillColor = ColorUtilities.colorToRGBA(color);

        if (null != mPolygon) {
            mPolygon.setFillColor(new Color(mFillColor[0], mFillColor[1], mFillColor[2],
                                            mFillColor[3]));
        }

        notifyDataChanged();
    }

    /**
     * Returns current fill color for <code>Polygon</code>.
     *
     * @return Fill color for <code>Polygon</code>.
     */
    public int getFillColor() {
        return ColorUtilities.colorFromRGBA(mFillColor);
    }

    /**
     * Overwrites current border width with the one passed as parameter. <br>
     * Assigning new value will initiate redrawing of <code>Polygon</code>.
     *
     * @param width New width for <code>Polygon</code> border.
     * @see #getBorderWidth()
     */
    public void setBorderWidth(final float width) {
        // The width is baked into per-zoom stroke widths in addTo, so the polygon has to be
        // re-added.
        mBorderWidth = width;
        requestRebuilding();

        notifyDataChanged();
    }

    /**
     * Returns current border width of <code>Polygon</code>.
     *
     * @return Border width of <code>Polygon</code>.
     * @see #setBorderWidth(float)
     */
    public float getBorderWidth() {
        return mBorderWidth;
    }


    @Override
    public void update() {
        // The removal check comes first, so a released polygon frees its GL resources instead of
        // recreating them.
        if (isMarkedForRemove()) {
            deleteBuffers();
            return;
        }

        // Buffers are built once. They are only rebuilt after they become invalid.
        if (isValid()) {
            return;
        }

        if ((null != mTexture)) {
            mTexture.loadTexture(false);
        }

        // Border and fill buffers are created together. isValid needs both.
        mBorderBuffer = new VertexBuffer(mBorderCoordinates);
        mFillBuffer = new VertexBuffer(mFilledCoordinates);
    }

    @Override
    void render(final RenderTarget renderTarget, final RenderState renderState) {
        if (!isValid() || !isVisible()) {
            return;
        }

        renderState.setTexture((TextureRichfield) mTexture);
        renderState.setAnchorPoint(mCenterPoint);

        // Don't use the mix of colored fill plus textured border.
        if (mTexture == null) {
            renderState.setColor(mFillColor);
        } else {
            renderState.setColor(null);
        }

        renderState.setPrimitiveType(PrimitiveType.TRIANGLES);
        renderTarget.draw(mFillBuffer, renderState);

        // The border never uses the texture, only mStrokeColor. The loop closes the last vertex
        // back to the first.
        if (mBorderWidth > 0) {
            renderState.setTexture(null);
            renderState.setColor(mStrokeColor);

            renderState.setLineWidth(mBorderWidth);
            renderState.setPrimitiveType(PrimitiveType.LINE_LOOP);
            renderTarget.draw(mBorderBuffer, renderState);

            // A second pass over the same vertices as points.
            renderState.setPrimitiveType(PrimitiveType.POINTS);
            renderTarget.draw(mBorderBuffer, renderState);
        }
    }


    @Override
    public boolean isValid() {
        return ((null != mBorderBuffer) && mBorderBuffer.isValid())
            && ((null != mFillBuffer) && mFillBuffer.isValid());
    }

    /**
     * Removes <code>Polygon</code> render bundle. After removing Polygon not use again.
     */
    public void remove() {
        //this needs to be called first, because it prevents
        //data change in the published event.
        release();


        // The native polygon is deleted only when a layer is known. Otherwise mPolygon is left in
        // place.
        deleteBuffers();
        if (null != mPolygon) {
            if (null != mLayer) {
                mLayer.removePolygon(mPolygon);

                mPolygon.delete();
                mPolygon = null;
            }
        }
    }

    /**
     * Changes a texture in the Polygon.
     *
     * @param resId A resource ID of the texture.
     */
    public void setTexture(final Context context, final int resId) {
        // The previous Richfield texture is deleted before the reference is replaced.
        if (mTexture instanceof TextureRichfield) {
            ((TextureRichfield) mTexture).delete();
        }

        if (MapControllerRichfield.isRichfieldCapable()) {
            mTexture = new TextureRichfield(context, resId);
        } else {
            mTexture = new TextureMichi(context, resId);
        }

        notifyDataChanged();
    }

    /**
     * Change the z-order of the Renderable. If there are two Renderables at the same position one
     * with the higher z-order will be selected by the
     * {@link #selectTopMostRenderableAt(double[], double)} method.
     *
     * @param newZIndex New z-order index for this Renderable.
     */
    @Override
    public final void setZIndex(final int newZIndex) {
        // The flag must be set before super notifies listeners, so they see the rebuild request.
        requestRebuilding();
        super.setZIndex(newZIndex);
    }

    /**
     * Changes alpha value for texture
     *
     * @param alpha An integer from range of 0-255
     */
    public void setTextureAlpha(final int alpha) {
        if (null != mTexture) {
            // 0-255 mapped to 0-1. For example, 128 gives about 0.502.
            final float newAlpha = (float) alpha / COLOR_COMPONENT_MAX;
            mTexture.setAlpha(newAlpha);

            // The native fill alpha is synced only for TextureMichi and only while the polygon is
            // on a layer.
            if (null != mPolygon && (mTexture instanceof TextureMichi)) {
                final Color fillColor = mPolygon.getFillColor();
                fillColor.setAlpha(newAlpha);
                mPolygon.setFillColor(fillColor);
            }
            notifyDataChanged();
        }
    }


    @Override
    public Renderable selectTopMostRenderableAt(final double[] selectPoint,
                                                final double selectDistance) {
        if (isVisible() && isSelectable()) {
            if (isInside(selectPoint, selectDistance)) {
                return this;
            }
        }

        return null;
    }


    /**
     * Enables or disables the visibility of this {@link Renderable}.
     *
     * @param newVisibility If the new value is true the renderable will be visible, otherwise not.
     */
    @Override
    public void setVisibility(final boolean newVisibility) {
        super.setVisibility(newVisibility);
        requestRebuilding();

        // Listeners are skipped only when the polygon is neither on a layer nor visible.
        if (null != mPolygon || isVisible()) {
            notifyDataChanged();
        }
    }

    @Override
    void addTo(final Layer layer) {
        final com.obsatro.navkit.map.PolygonBuilder builder =
            new com.obsatro.navkit.map.PolygonBuilder();
        for (final GeoPoint point : mPoints) {
            builder.addCoordinate(new Coordinate(point.getLatitude(), point.getLongitude()));
        }

        // Widths below 1 are used as one fixed stroke. Widths of 1 or more are scaled per zoom.
        // For example, 4 gives 4.0, 0.4 and 0.04.
        if (mBorderWidth != 0) {
            builder.setStrokeColor(new Color(mStrokeColor[0], mStrokeColor[1], mStrokeColor[2],
                                             mStrokeColor[3]));

            if (mBorderWidth < 1.0f) {
                builder.setStrokeWidth(mBorderWidth);
            } else {
                for (final Map.Entry<Double, Double> set : POLYGON_STROKE_WIDTHS_SCALE_FACTORS
                                                               .entrySet()) {
                    final double zoom = set.getKey();
                    final double value = mBorderWidth * set.getValue();
                    builder.addStrokeWidth(zoom, value);
                }
            }
        }

        if (null != mFillColor) {
            builder.setFillColor(new Color(mFillColor[0], mFillColor[1], mFillColor[2],
                                           mFillColor[3]));
        }

        // The texture is loaded before its URI is read for the builder.
        if (null != mTexture) {
            mTexture.loadTexture(false);
            builder.setTexture(((TextureMichi) mTexture).getUri().toString(), false);
        }

        mPolygon = layer.addPolygon(builder);
        mLayer = layer;

        // Reapplied after mPolygon exists, so the alpha reaches the native fill. The float-to-int
        // cast truncates: 0.5 * 255 = 127.5 becomes 127.
        if (null != mTexture) {
            if (mTexture instanceof TextureMichi) {
                setTextureAlpha((int) (mTexture.getAlpha() * COLOR_COMPONENT_MAX));
            }
        }
    }

    @Override
    void removeFrom(final Layer layer) {
        // Does nothing when the polygon was never added, and deletes the native polygon once removed.
        if (null != mPolygon) {
            layer.removePolygon(mPolygon);
            mPolygon.delete();
            mPolygon = null;
            mLayer = null;
        }
    }

    /**
     * Must use the same fields as equals. FloatBuffer hashing and equality cover only the elements
     * from position to limit.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + Arrays.hashCode(mStrokeColor);
        result = prime * result + mBorderCoordinates.hashCode();
        result = prime * result + Float.floatToIntBits(mBorderWidth);
        result = prime * result + mCenterPoint.hashCode();
        result = prime * result + Arrays.hashCode(mFillColor);
        result = prime * result + mFilledCoordinates.hashCode();
        result = prime * result + ((mTexture == null) ? 0 : mTexture.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof Polygon)) {
            return false;
        }
        final Polygon other = (Polygon) obj;
        if (!Arrays.equals(mStrokeColor, other.mStrokeColor)) {
            return false;
        }
        if (!mBorderCoordinates.equals(other.mBorderCoordinates)) {
            return false;
        }
        if (Float.floatToIntBits(mBorderWidth) != Float.floatToIntBits(other.mBorderWidth)) {
            return false;
        }
        if (!mCenterPoint.equals(other.mCenterPoint)) {
            return false;
        }
        if (!Arrays.equals(mFillColor, other.mFillColor)) {
            return false;
        }
        if (!mFilledCoordinates.equals(other.mFilledCoordinates)) {
            return false;
        }
        if (mTexture == null) {
            if (other.mTexture != null) {
                return false;
            }
        } else if (!mTexture.equals(other.mTexture)) {
            return false;
        }
        return true;
    }


    private void deleteBuffers() {
        if (null != mBorderBuffer) {
            mBorderBuffer.delete();
        }

        if (null != mFillBuffer) {
            mFillBuffer.delete();
        }

        if (mTexture instanceof TextureRichfield) {
            ((TextureRichfield) mTexture).delete();
        }
    }

    /**
     * Checks if a point is inside a polygon or touches its border.
     *
     * @param selectPoint The point to check.
     * @param selectDistance Maximum distance to the border that still counts as a touch.
     * @return true if point is inside the polygon.
     */
    private boolean isInside(final double[] selectPoint, final double selectDistance) {
        // Ray casting: a horizontal ray runs from the point to x = 180. Any point within
        // selectDistance of an edge counts as a hit before parity is checked, even outside the
        // polygon.
        final int numberOfPoints = mBorderCoordinates.limit() / 2;

        // implementation of point-in-polygon based on ray casting technique
        int intersectionCount = 0;
        final double[] linePointA = new double[2];

        linePointA[0] = 180.0;
        linePointA[1] = selectPoint[1];

        for (int i = 0; i < numberOfPoints; i++) {
            final int index1 = i * COORDINATES_PER_VERTEX;
            // The modulo wraps the last vertex back to the first, closing the ring.
            final int index2 = ((i + 1) % numberOfPoints) * COORDINATES_PER_VERTEX;

            final double[] linePoint1 = {mBorderCoordinates.get(index1),
                                         mBorderCoordinates.get(index1 + 1)};
            final double[] linePoint2 = {mBorderCoordinates.get(index2),
                                         mBorderCoordinates.get(index2 + 1)};

            if (isTouchingLine(linePoint1, linePoint2, selectPoint, selectDistance)) {
                return true;
            }

            if (MathUtils.intersects(linePoint1, linePoint2, selectPoint, linePointA)) {
                intersectionCount++;
            }
        }

        // An odd number of crossings means inside.
        return ((intersectionCount & 1) == 1);
    }

    private boolean isTouchingLine(final double[] pointA,
                                   final double[] pointB,
                                   final double[] selectPoint,
                                   final double selectDistance) {
        final double distance = MathUtils.findDistanceToSegment(selectPoint, pointA, pointB);
        return distance <= selectDistance;
    }
}
