package com.obsatro.pnd.maplib;

import com.obsatro.navkit.map.Layer;

/**
 * Base for everything drawn on a map layer. It holds visibility, selectability, z-index and tag;
 * drawing, selection and layer membership are left to subclasses.
 */
public abstract class Renderable {
    /** The epsilon value used for floating-point comparisons. */
    static final float EPSILON = 0.00000001f;

    private boolean mIsVisible;
    private boolean mIsSelectable;
    private int mZIndex;
    private Object mTag;

    /**
     * Initializes a new instance of the {@link Renderable} class.
     *
     * @param isVisible Initializes the {@link Renderable#isVisible} property.
     * @param isSelectable Initializes the {@link Renderable#isSelectable} property.
     * @param zIndex Initializes the {@link Renderable#getZIndex} property.
     */
    protected Renderable(boolean isVisible, boolean isSelectable, int zIndex) {
        mIsVisible = isVisible;
        mIsSelectable = isSelectable;
        mZIndex = zIndex;
    }

    /**
     * Sets the Renderable's visibility.
     *
     * @param isVisible Pass {@code true} to show the Renderable on the map, or {@code false} to make it invisible.
     */
    public void setVisibility(boolean isVisible) {
        mIsVisible = isVisible;
    }

    /**
     * Makes the Renderable selectable/not selectable.
     *
     * A Renderable that is not selectable is not returned by selection queries.
     * @param isSelectable Pass {@code true} to make the Renderable selectable, or {@code false} otherwise.
     */
    public void selectable(boolean isSelectable) {
        mIsSelectable = isSelectable;
    }

    /**
     * Gets whether the Renderable is visible.
     *
     * @return {@code true} if the Renderable is visible, {@code false} if it's invisible.
     */
    public boolean isVisible() {
        return mIsVisible;
    }

    /**
     * Gets whether the Renderable is selectable.
     *
     * @return {@code true} if the Renderable is selectable, {@code false} if it's not.
     */
    public boolean isSelectable() {
        return mIsSelectable;
    }

    /**
     * Sets the z-index.
     *
     * The z-index affects how objects are drawn in relation to one another. Objects with higher z-indexes will be drawn on top of objects with lower
     * z-indexes.
     *
     * @param zIndex The z-index.
     */
    public void setZIndex(int zIndex) {
        // This setter only stores the value. A containing layer re-sorts only when a subclass
        // override notifies its listener.
        this.mZIndex = zIndex;
    }

    /**
     * Gets the z-index.
     *
     * The z-index affects how objects are drawn in relation to one another. Objects with higher z-indexes will be drawn on top of objects with lower
     * z-indexes.
     *
     * @return See description.
     */
    public int getZIndex() {
        return mZIndex;
    }

    /**
     * Sets the tag.
     *
     * The tag can be used to identify selected renderable(s) using a value of arbitrary type.
     *
     * @param tag the tag.
     */
    public void setTag(Object tag) {
        // The tag takes part in equals and hashCode, so changing it changes both.
        this.mTag = tag;
    }

    /**
     * Gets the tag.
     *
     * The tag can be used to identify selected renderable(s) using a value of arbitrary type.
     *
     * @return See description.
     */
    public Object getTag() {
        return mTag;
    }

    /**
     * Renders this renderable.
     *
     * @param target See description.
     * @param state See description.
     */
    abstract void render(RenderTarget target, RenderState state);

    /**
     * Queries whether this renderable is valid.
     *
     * @return See description.
     */
    abstract boolean isValid();

    /**
     * Updates the renderable according the underlying properties. There is no need to call it directly unless to modify renderables low-level through
     * their properties. This function is called before rendering the renderables. Be aware that the GL calls outside of the {@link Renderable#render}
     * method might lead to crashes.
     */
    abstract void update();

    /**
     * Adds this renderable to the given layer.
     *
     * @param layer See description.
     */
    abstract void addTo(Layer layer);

    /**
     * Removes this renderable from the given layer.
     *
     * @param layer See description.
     */
    abstract void removeFrom(Layer layer);

    /**
     * Releases associated resources.
     */
    abstract void release();

    /**
     * Registers a listener for data changes.
     *
     * @param listener See description.
     */
    abstract void registerDataChangeListener(final DataChangeListener listener);

    /**
     * Unregisters a listener for data changes.
     *
     * @param listener See description.
     */
    abstract void unregisterDataChangeListener(final DataChangeListener listener);

    /**
     * Fast selection query for world ground-aligned coordinates with a point's touch tolerance radius in meters.
     *
     * @param worldCoordinate withground-aligned projected location The point contains
     *        (leftboundary,rightBoundary,bottomBoundary,topBoundary).
     * @param touchRadiusInMeters Touch tolerance radius in meters.
     * @return The selected renderable.
     */
    abstract Renderable selectTopMostRenderableAt(final double[] worldCoordinate, final double touchRadiusInMeters);

    /**
     * Covers exactly the fields equals compares, so equal renderables hash alike. 1231 and 1237
     * are the values Boolean.hashCode gives for true and false. The result changes whenever
     * visibility, selectability, tag or z-index changes. Layer strategies break z-index ties by
     * this hash, so such a change can move the renderable's sorted position.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int res = 1;
        res = prime * res + (mIsSelectable ? 1231 : 1237);
        res = prime * res + (mIsVisible ? 1231 : 1237);
        res = prime * res + ((mTag == null) ? 0 : mTag.hashCode());
        res = prime * res + mZIndex;
        return res;
    }

    /**
     * Two distinct instances with the same flags, tag and z-index are equal. List-based remove and
     * contains in the layer strategies can therefore match another instance with those values.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // Any Renderable subclass can pass this check. Subclasses add their own comparisons on
        // top.
        if (!(obj instanceof Renderable)) {
            return false;
        }

        Renderable other = (Renderable)obj;
        if (mIsSelectable != other.mIsSelectable) {
            return false;
        }

        if (mIsVisible != other.mIsVisible) {
            return false;
        }

        // A null tag matches only another null tag.
        if (mTag == null) {
            if (other.mTag != null) {
                return false;
            }
        } else if (!mTag.equals(other.mTag)) {
            return false;
        }

        if (mZIndex != other.mZIndex) {
            return false;
        }

        return true;
    }
}
