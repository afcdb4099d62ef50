package com.obsatro.pnd.maplib;

import android.content.Context;
import android.graphics.RectF;

import com.obsatro.navkit.map.Color;
import com.obsatro.navkit.map.Coordinate;
import com.obsatro.navkit.map.Layer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * An ImageOverlay is a collection of GeoPoints which are used in combination with an image that will be put on top of a map.
 */
public class ImageOverlay extends Primitive
{
    /**
     * Start values for the bounding-box search. Vertex coordinates are expected to lie within
     * ±1000.
     */
    private static final float EXTREME_LOW = -1000F;
    private static final float EXTREME_HIGH = 1000F;

    /**
     * Public alpha values run from 0 to 255 and textures take 0 to 1. For example, 128 / 255 ≈
     * 0.502.
     */
    private static final float ALPHA_MAX = 255F;

    /**
     * A (static) list of coordinates to map the border of the image to the image overlay.
     */
    private static final FloatBuffer TEXTURE_POINTS;

    static
    {
        // 12 floats hold six vertices of two coordinates, i.e. two triangles. The buffer is direct
        // and native-ordered so GL can read it as a client-side attribute array.
        final ByteBuffer bb = ByteBuffer.allocateDirect(12 * Float.BYTES);
        bb.order(ByteOrder.nativeOrder());
        TEXTURE_POINTS = bb.asFloatBuffer();
        // Each pair is matched by index to a vertex of mVertexBuffer, so this order must follow
        // the tessellated vertex order.
        TEXTURE_POINTS.put(
            new float[] {
                    1, 0,
                    0, 0,
                    0, 1,

                    1, 0,
                    0, 1,
                    1, 1
            });
        ((Buffer) TEXTURE_POINTS).flip();  // flip is needed after put.
    }

    // The corners as geopoints.
    private final List<GeoPoint> mPoints = new ArrayList<>();

    // The corners converted for OpenGL.
    private final FloatBuffer mVertices;

    // The buffer where the corners are put inside, which can be send to OpenGL.
    private VertexBuffer mVertexBuffer;

    private Texture mTexture;
    private com.obsatro.navkit.map.Polygon mPolygon;
    private Layer mLayer;

    /**
     * @param builder The builder which was used to create this overlay.
     */
    ImageOverlay(final ImageOverlayBuilder builder)
    {
        super(builder.isVisible(), builder.isSelectable(), builder.getZIndex());

        final GeoPoint northWestBorder = builder.getNorthWest();
        if (northWestBorder == null)
        {
            throw new NullPointerException(ImageOverlay.class.getSimpleName() + " is missing a North-West anchor point.");
        }

        final GeoPoint southEastBorder = builder.getSouthEast();
        if (southEastBorder == null)
        {
            throw new NullPointerException(ImageOverlay.class.getSimpleName() + " is missing a South-East anchor point.");
        }

        // Corners are stored NW, SW, SE, NE around the rectangle. addTo builds the polygon in this
        // same order.
        mPoints.add(northWestBorder);
        // The south-west corner takes its latitude from the south-east point and its longitude
        // from the north-west point.
        mPoints.add(new GeoPoint(southEastBorder.getLatitude(), northWestBorder.getLongitude()));
        mPoints.add(southEastBorder);
        mPoints.add(new GeoPoint(northWestBorder.getLatitude(), southEastBorder.getLongitude()));

        final FloatBuffer buffer = DataBufferUtilities.generateBufferFromPoints(mPoints);
        // Tessellation happens once here. update() only uploads the result into a VertexBuffer.
        mVertices = new Tessellator().tesselate(buffer);

        // Load the texture.
        setImage(builder.getContext(), builder.getResourceId());

        // No polygon exists yet, so only the texture alpha is set here. addTo applies it to the
        // polygon later.
        setAlpha(builder.getAlpha());
    }

    @Override
    public void update()
    {
        // Removal takes precedence. A valid overlay is not rebuilt until its vertex buffer stops
        // being valid.
        if (isMarkedForRemove())
        {
            deleteBuffers();
            return;
        }

        if (isValid())
        {
            return;
        }

        if (mTexture != null)
        {
            mTexture.loadTexture(true);
        }

        mVertexBuffer = new VertexBuffer(mVertices);
    }

    @Override
    void render(final RenderTarget target, final RenderState state)
    {
        if (!isValid() || !isVisible())
        {
            return;
        }

        state.setTexture((TextureRichfield) mTexture);
        state.setTextureCoordinates(TEXTURE_POINTS);
        state.setPrimitiveType(PrimitiveType.TRIANGLES);
        target.draw(mVertexBuffer, state);
        // Clears the shared state so later renderables don't draw with this overlay's texture
        // coordinates.
        state.setTextureCoordinates(null);
    }

    @Override
    public boolean isValid()
    {
        return mVertexBuffer != null && mVertexBuffer.isValid();
    }

    /**
     * Removes this image overlay from the map and garbage collects all its resources. This overlay wont return to the map after this method is called.
     */
    public void remove()
    {
        // The polygon is only deleted if it was added to a layer; mLayer is cleared by removeFrom.
        release();
        deleteBuffers();

        if (mPolygon != null && mLayer != null)
        {
            mLayer.removePolygon(mPolygon);
            mPolygon.delete();
            mPolygon = null;
        }
    }

    /**
     * @param context The context in which to load the resource.
     * @param resourceId The identifier of the resource to constitute the image.
     */
    public void setImage(final Context context, final int resourceId)
    {
        // Frees the previous texture's GL resources before replacing it. A TextureMichi is
        // replaced without a delete call.
        if (mTexture instanceof TextureRichfield)
        {
            ((TextureRichfield) mTexture).delete();
            // Drops the vertex buffer so the next update() rebuilds it and loads the new texture.
            if (mVertexBuffer != null)
            {
                mVertexBuffer.delete();
                mVertexBuffer = null;
            }
        }

        // The Richfield texture is drawn through OpenGL in render(). The other is passed to a
        // navkit polygon in addTo().
        if (MapControllerRichfield.isRichfieldCapable())
        {
            mTexture = new TextureRichfield(context, resourceId);
        }
        else
        {
            mTexture = new TextureMichi(context, resourceId);
        }
    }

    @Override
    public Renderable selectTopMostRenderableAt(final double[] surfaceCoords, final double tolerance)
    {
        if (!isVisible() || !isSelectable())
        {
            return null;
        }

        float xMin = EXTREME_HIGH;
        float yMin = EXTREME_HIGH;
        float xMax = EXTREME_LOW;
        float yMax = EXTREME_LOW;
        // mVertices holds x,y pairs, so limit / 2 gives the vertex count. The hit test uses their
        // axis-aligned bounding box.
        final int nrOfPoints = mVertices.limit() / 2;
        for (int i = 0; i < nrOfPoints; i++)
        {
            final int xIndex = i * 2;
            final int yIndex = xIndex + 1;
            final float x = mVertices.get(xIndex);
            final float y = mVertices.get(yIndex);
            xMax = Math.max(xMax, x);
            yMax = Math.max(yMax, y);
            xMin = Math.min(xMin, x);
            yMin = Math.min(yMin, y);
        }

        // RectF.contains includes the left and top edges but excludes the right and bottom ones,
        // and it is false for an empty rectangle.
        final RectF rectangle = new RectF(xMin, yMin, xMax, yMax);
        if (rectangle.contains((float) surfaceCoords[0], (float) surfaceCoords[1]))
        {
            return this;
        }
        return null;
    }

    /**
     * Set the visibility of this overlay. If the visibility is changed from invisible to visible, it should be re-added to a layer if it is un-drawable.
     * This state is remembered by the layer to invalidate the overlay on visibility later on.
     * @param visible The visibility state of this overlay.
     */
    @Override
    public void setVisibility(final boolean visible)
    {
        super.setVisibility(visible);

        // Notifies when becoming visible, or when a polygon exists that must be hidden or shown.
        // An invisible overlay with no polygon needs nothing.
        if (mPolygon != null || visible)
        {
            notifyDataChanged();
        }
    }

    @Override
    void addTo(final Layer layer)
    {
        final com.obsatro.navkit.map.PolygonBuilder polygonBuilder = new com.obsatro.navkit.map.PolygonBuilder();
        for (final GeoPoint p : mPoints)
        {
            final Coordinate coordinate = new Coordinate(p.getLatitude(), p.getLongitude());
            polygonBuilder.addCoordinate(coordinate);
        }
        // Use the texture to draw the image on the layer.
        final TextureMichi texture = (TextureMichi) mTexture;
        texture.loadTexture(true);
        polygonBuilder.setTexture(texture.getUri().toString(), true);
        mPolygon = layer.addPolygon(polygonBuilder);
        mLayer = layer;
        // Converts the texture alpha back to the 0-255 range so it reaches the new polygon's fill
        // colour. For example, 0.5 * 255 gives 127.
        setAlpha((int) (texture.getAlpha() * ALPHA_MAX));
    }

    @Override
    void removeFrom(final Layer layer)
    {
        // Like remove(), this detaches the polygon and deletes it.
        if (mPolygon != null)
        {
            layer.removePolygon(mPolygon);
            mPolygon.delete();
            mPolygon = null;
            mLayer = null;
        }
    }

    /**
     * Change the alpha value of this ImageOverlay.
     * @param alpha The new alpha value for this ImageOverlay.
     */
    public void setAlpha(final int alpha)
    {
        // mTexture is never null here, because the constructor calls setImage before setAlpha.
        mTexture.setAlpha(alpha / ALPHA_MAX);
        if (mTexture instanceof TextureMichi && mPolygon != null)
        {
            final Color color = mPolygon.getFillColor();
            color.setAlpha(alpha / ALPHA_MAX);
            mPolygon.setFillColor(color);
        }
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((mTexture == null) ? 0 : mTexture.hashCode());
        // Buffer hashCode and equals depend on the remaining contents, so overlays with the same
        // corners and texture compare equal.
        result = prime * result + ((mVertices == null) ? 0 : mVertices.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!super.equals(obj))
        {
            return false;
        }
        if (!(obj instanceof ImageOverlay))
        {
            return false;
        }
        final ImageOverlay other = (ImageOverlay) obj;
        if (mTexture == null)
        {
            if (other.mTexture != null)
            {
                return false;
            }
        }
        else if (!mTexture.equals(other.mTexture))
        {
            return false;
        }
        if (mVertices == null)
        {
            if (other.mVertices != null)
            {
                return false;
            }
        }
        else if (!mVertices.equals(other.mVertices))
        {
            return false;
        }
        return true;
    }

    private void deleteBuffers()
    {
        if (mVertexBuffer != null)
        {
            mVertexBuffer.delete();
        }
        if (mTexture instanceof TextureRichfield)
        {
            ((TextureRichfield) mTexture).delete();
        }
    }
}
