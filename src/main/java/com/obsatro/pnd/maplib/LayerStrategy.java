package com.obsatro.pnd.maplib;

import com.obsatro.navkit.map.Layer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A layer strategy is a module which can collect a group {@link Renderable}s and render or destroy them.
 * Render and release methods should be performed in the thread they were created in.
 * This abstract class doesn't allow for synchronization issues when using separate {@link Thread}s for updating/rendering and addition/removal.
 */
abstract class LayerStrategy extends Renderable implements DataChangeListener
{
    /**
     * A list of renderables that will be added to the layer.
     */
    protected final List<Renderable> mRenderables = new ArrayList<Renderable>();

    /**
     * A comparator use while sorting 2 {@link Renderable}s on ZIndex.
     */
    protected final Comparator<? super Renderable> mComparator = new RenderableComparator();

    /**
     * Synchronization object. Local method {@code synchronized} is used.
     */
    protected final Object mLock = new Object();

    /**
     * The current listener that listens to changes in this layer strategy.
     */
    protected DataChangeListener mDataChangeListener = null;

    /**
     * A strategy starts visible, selectable and at z-index 0.
     */
    protected LayerStrategy()
    {
        super(true, true, 0);
    }

    /**
     * Add a renderable to the ordered list of renderables.
     * @param renderable The primitive to add.
     */
    abstract void add(final Renderable renderable);

    /**
     * Empty the container.
     */
    abstract void clear();

    /**
     * @param r The primitive which will be searched for.
     * @return {@code true} if the renderable is contained; {@code false} otherwise
     */
    boolean contains(final Renderable r)
    {
        // Uses equals, which may treat two distinct renderables with equal contents as the same.
        return mRenderables.contains(r);
    }

    /**
     * @return True is there are no renderables.
     */
    boolean isEmpty()
    {
        return mRenderables.isEmpty();
    }

    /**
     * @return Returns the number of renderables in this layer.
     */
    int size()
    {
        return mRenderables.size();
    }

    /**
     * Set the ZIndex for this layer strategy. Overwritten to automatically update the parent layer.
     * @param zIndex The new ZIndex for this primitive.
     */
    @Override
    public void setZIndex(final int zIndex)
    {
        super.setZIndex(zIndex);

        // Notifies the listener so the parent can place this strategy according to its new
        // z-index.
        if (mDataChangeListener != null)
        {
            mDataChangeListener.onDataChanged(this);
        }
    }

    /**
     * Remove renderable from the container.
     * @param r primitive which will be removed.
     * @return true if the renderable was removed.
     */
    abstract boolean remove(final Renderable r);

    @Override
    public abstract void onDataChanged(final Renderable renderable);

    protected abstract void sortedInsert(final Renderable r);

    @Override
    void render(final RenderTarget target, final RenderState state)
    {
        // This is the layer that valids all its children, this strategy does no rendering.
    }

    @Override
    public abstract Renderable selectTopMostRenderableAt(final double[] surfaceCoords, final double tolerance);

    @Override
    void addTo(final Layer layer)
    {
        // This is the layer that valids all its children, this strategy doesn't have the power to add anything to a layer.
    }

    @Override
    void removeFrom(final Layer layer)
    {
        // This is the layer that valids all its children, this strategy doesn't have the power to remove something from a layer.
    }

    @Override
    void release()
    {
        // Holds mLock so code that also locks on it cannot change the list during iteration.
        // contains, isEmpty and size read it without the lock.
        synchronized (mLock)
        {
            for (final Renderable r : mRenderables)
            {
                r.release();
            }
        }
    }

    @Override
    void registerDataChangeListener(final DataChangeListener listener)
    {
        // Only one listener is kept; registering replaces the previous one.
        mDataChangeListener = listener;
    }

    @Override
    void unregisterDataChangeListener(final DataChangeListener listener)
    {
        // Clears the listener whatever argument is passed.
        mDataChangeListener = null;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        // The hash includes the child list, so it changes as children are added or removed. The
        // comparator uses it for z-index ties.
        result = prime * result + mRenderables.hashCode();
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
        if (!(obj instanceof LayerStrategy))
        {
            return false;
        }
        final LayerStrategy other = (LayerStrategy) obj;
        if (!mRenderables.equals(other.mRenderables))
        {
            return false;
        }
        return true;
    }

    /**
     * A renderable comparator to compare two renderables on ZIndex. This implementation is serializable with the current Java serialization format.
     */
    private static class RenderableComparator implements Comparator<Renderable>, Serializable
    {
        /**
         * Version identifier for serialization.
         */
        private static final long serialVersionUID = 8958073544249513750L;

        @Override
        public int compare(final Renderable r1, final Renderable r2)
        {
            // A lower z-index sorts first. For example, 2 versus 5 gives a negative value, so 2 comes before 5.
            final int value = Integer.compare(r1.getZIndex(), r2.getZIndex());
            if (value == 0)
            {
                // Use the hash codes of the renderables if the zIndexes are the same. Renderables using a
                // TreeSet require a special compare method otherwise it can't differentiate between two elements.
                return Integer.compare(r1.hashCode(), r2.hashCode());
            }
            return value;
        }
    }
}
