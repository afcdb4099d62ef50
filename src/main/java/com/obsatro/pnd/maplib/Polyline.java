package com.obsatro.pnd.maplib;

import com.obsatro.navkit.map.Color;
import com.obsatro.navkit.map.Coordinate;
import com.obsatro.navkit.map.Layer;
import com.obsatro.navkit.map.Line;
import com.obsatro.navkit.map.LineBuilder;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Represents polyline element which can be drawn on the map.
 */
public class Polyline extends Primitive {

    private final FloatBuffer mCoordinates;
    private VertexBuffer mBuffer;
    private float[] mColor;
    private float mWidth;
    private final List<GeoPoint> mPoints;

    private Line mLine;
    private Layer mLayer;


    /**
     * <code>Polyline</code> constructor.
     * @param newBuilder A builder which contains configuration.
     */
    Polyline(final PolylineBuilder newBuilder) {
        super(newBuilder.isVisible(), newBuilder.isSelectable(), newBuilder.getZIndex());
        mCoordinates = DataBufferUtilities.generateBufferFromPoints(newBuilder.getPoints());
        // mLine is still null here, so setColor only stores the color.
        setColor(newBuilder.getColor());
        mWidth = newBuilder.getWidth();
        mPoints = newBuilder.getPoints();
    }

    /**
     * Overwrites current color with one passed as parameter.
     * Assigning new value will initiate redrawing of <code>Polyline</code>.
     * @param newColor New color to be set. @see Polyline#getColor()
     */
    public void setColor(final int newColor) {
        // Listeners are told only while the line is on a layer. Otherwise the value is used on the
        // next addTo.
        mColor =  ColorUtilities.colorToRGBA(newColor);

        if (null != mLine) {
            notifyDataChanged();
        }
    }

    /**
     * Returns current color of <code>Polyline</code>.
     * @return <code>Polyline</code> color. @see Polyline#setColor(int)
     */
    public int getColor() {
        return ColorUtilities.colorFromRGBA(mColor);
    }

    /**
     * Overwrites current width with one passed as parameter.
     * Assigning new value will initiate redrawing of <code>Polyline</code>.
     * @param newWidth New <code>Polyline</code> width to be set.
     *                 @see Polyline#getWidth()
     */
    public void setWidth(final float newWidth) {
        mWidth = newWidth;
        if (null != mLine) {
            notifyDataChanged();
        }
    }

    /**
     * Returns current width of <code>Polyline</code>.
     * @return <code>Polyline</code> width. @see Polyline#setWidth(float)
     */
    public float getWidth() {
        return mWidth;
    }

    @Override
    public void setVisibility(final boolean newVisibility) {
        super.setVisibility(newVisibility);

        // A detached line notifies listeners only when it is being made visible.
        if (null != mLine || newVisibility) {
            notifyDataChanged();
        }
    }


    @Override
    public void update() {
        // A released line frees its buffer instead of building a new one.
        if (isMarkedForRemove()) {
            if (null != mBuffer) {
                mBuffer.delete();
            }

            return;
        }

        if (isValid()) {
            return;
        }

        mBuffer = new VertexBuffer(
            DataBufferUtilities.generateBufferFromPoints(toSegmentPairs(mPoints)));
    }

    private static List<GeoPoint> toSegmentPairs(final List<GeoPoint> points) {
        if (points.size() < 2) {
            return points;
        }
        final List<GeoPoint> pairs = new ArrayList<GeoPoint>(2 * (points.size() - 1));
        for (int i = 0; i + 1 < points.size(); i++) {
            pairs.add(points.get(i));
            pairs.add(points.get(i + 1));
        }
        return pairs;
    }

    @Override
    void render(final RenderTarget renderTarget, final RenderState renderState) {
        if (!isValid() || !isVisible()) {
            return;
        }

        renderState.setColor(mColor);
        renderState.setTexture(null);
        renderState.setLineWidth(mWidth);

        // LINES takes vertices in pairs (0-1, 2-3, ...); the buffer holds each segment as a pair.
        // The POINTS pass after it draws every vertex.
        renderState.setPrimitiveType(PrimitiveType.LINES);
        renderTarget.draw(mBuffer, renderState);

        renderState.setPrimitiveType(PrimitiveType.POINTS);
        renderTarget.draw(mBuffer, renderState);
    }


    @Override
    public boolean isValid() {
        return (null != mBuffer) && mBuffer.isValid();
    }

    /**
     * Removes <code>Polyline</code> render bundle.
     * After a call of removal <code>Polyline</code> should not be used again.
     */
    public void remove() {
        //this needs to be called first, because it prevents
        //data change in the published event.
        release();

        // Native deletion happens only when a layer is known.
        if (null != mBuffer) {
            mBuffer.delete();
        }

        if (null != mLine) {
            if (null != mLayer) {
                mLayer.removeLine(mLine);

                mLine.delete();
                mLine = null;
            }
        }
    }

    @Override
    public Renderable selectTopMostRenderableAt(final double[] position, final double distance) {
        if (isVisible() && isSelectable()) {
            if (isTouched(position, distance)) {
                return this;
            }
        }

        return null;
    }

    @Override
    void addTo(final Layer layer) {
        final LineBuilder builder = new LineBuilder();
        for (final GeoPoint point : mPoints) {
            builder.addCoordinate(new Coordinate(point.getLatitude(), point.getLongitude()));
        }

        // The width is always passed. The color is only set for a positive width.
        builder.setWidth(mWidth);

        if (mWidth > 0) {
            builder.setColor(new Color(mColor[0], mColor[1], mColor[2], mColor[3]));
        }

        mLine = layer.addLine(builder);
        mLayer = layer;
    }

    @Override
    void removeFrom(final Layer layer) {
        if (null != mLine) {
            layer.removeLine(mLine);
            mLine.delete();
            mLine = null;
            mLayer = null;
        }
    }


    /**
     * Covers color, coordinates and width only. Keep this in step with equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + Arrays.hashCode(mColor);
        result = prime * result + mCoordinates.hashCode();
        result = prime * result + Float.floatToIntBits(mWidth);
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
        if (!(obj instanceof Polyline)) {
            return false;
        }
        final Polyline other = (Polyline) obj;
        if (!Arrays.equals(mColor, other.mColor)) {
            return false;
        }
        if (!mCoordinates.equals(other.mCoordinates)) {
            return false;
        }
        if (Float.floatToIntBits(mWidth) != Float.floatToIntBits(other.mWidth)) {
            return false;
        }
        return true;
    }


    /**
     * Checks whether a given point lies onto a line.
     * @param point The point to check.
     * @param distance Maximum distance to a segment that still counts as a touch.
     * @return true for a touched line.
     */
    private boolean isTouched(final double[] point, final double distance) {
        // Checks the open segments i to i+1, n-1 in all, with no closing segment. The modulo never
        // wraps here. Fewer than two points give no segments and return false.
        final int numberOfPoints = mCoordinates.limit() / 2;
        for (int i = 0; i < numberOfPoints - 1; i++) {
            final int index1 = i * COORDINATES_PER_VERTEX;
            final int index2 = ((i + 1) % numberOfPoints) * COORDINATES_PER_VERTEX;

            final double[] linePoint1 = {mCoordinates.get(index1),
                                         mCoordinates.get(index1 + 1)};
            final double[] linePoint2 = {mCoordinates.get(index2),
                                         mCoordinates.get(index2 + 1)};

            final double lineDistance =
                MathUtils.findDistanceToSegment(point, linePoint1, linePoint2);
            if (lineDistance <= distance) {
                return true;
            }
        }

        return false;
    }
}
