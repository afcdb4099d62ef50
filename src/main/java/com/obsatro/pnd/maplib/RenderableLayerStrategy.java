/*
 * Holds the state and behaviour shared by the layer strategies: a list of renderables kept in
 * ascending z-index order, a lock guarding it, and one data change listener. Subclasses decide how
 * an element enters the list through sortedInsert and what leaving it means through
 * onRenderableRemoved. Removal, clearing, update, re-sorting on data changes and the top-down
 * selection query here all call those two hooks. The strategy is itself a Renderable, so a
 * RenderableLayer can forward its own calls to it.
 */
package com.obsatro.pnd.maplib;

import com.obsatro.navkit.map.Layer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * This class provides an implementation for the common methods.
 *
 */
abstract class RenderableLayerStrategy extends Renderable implements DataChangeListener {

    /**
     * Sorted ascending by mComparator; every insertion goes through sortedInsert, so binary search
     * keeps working.
     */
    protected final List<Renderable> mRenderables = new ArrayList<Renderable>();
    protected final Comparator<? super Renderable> mComparator = new RenderableComparator();
    /**
     * Guards changes to the list. contains, isEmpty and size read the list without it.
     */
    protected final Object mLock = new Object();
    /**
     * Only one listener is held; registering another replaces it.
     */
    protected DataChangeListener mDataChangeListener;

    protected RenderableLayerStrategy() {
        super(true, true, 0);
    }

    abstract void add(Renderable renderable);

    void addTo(Layer layer) {
    }

    void removeFrom(Layer layer) {
    }

    boolean remove(Renderable renderable) {
        synchronized (mLock) {
            boolean result = mRenderables.remove(renderable);
            renderable.unregisterDataChangeListener(mDataChangeListener);
            // The hook runs even when remove found nothing and result is false.
            onRenderableRemoved(renderable);
            return result;
        }
    }

    boolean contains(Renderable renderable) {
        return mRenderables.contains(renderable);
    }

    void clear() {
        synchronized (mLock) {
            for (Renderable renderable : mRenderables) {
                // Each renderable is released before the hook runs. The list is emptied only after
                // the loop, since changing it inside a for-each would throw
                // ConcurrentModificationException.
                renderable.release();
                renderable.unregisterDataChangeListener(mDataChangeListener);
                onRenderableRemoved(renderable);
            }
            mRenderables.clear();
        }
    }

    @Override
    void update() {
        synchronized (mLock) {
            Iterator<Renderable> iterator = mRenderables.iterator();
            while (iterator.hasNext()) {
                Renderable renderable = iterator.next();
                renderable.update();
                if (!renderable.isValid()) {
                    // Removing through the iterator is the only way to drop an element while
                    // iterating; a renderable that is invalid after its own update is dropped
                    // here.
                    iterator.remove();
                    onRenderableRemoved(renderable);
                }
            }
        }
    }

    boolean isValid() {
        return true;
    }

    boolean isEmpty() {
        return mRenderables.isEmpty();
    }

    int size() {
        return mRenderables.size();
    }

    @Override
    public void setZIndex(int zIndex) {
        super.setZIndex(zIndex);
        // Tells the owner so it can move this strategy to its new place in the owner's list.
        if (mDataChangeListener != null) {
            mDataChangeListener.onDataChanged(this);
        }
    }

    @Override
    void render(RenderTarget target, RenderState state) {
    }

    @Override
    void release() {
        synchronized (mLock) {
            for (Renderable renderable : mRenderables) {
                renderable.release();
            }
        }
    }

    @Override
    public Renderable selectTopMostRenderableAt(final double[] worldCoordinate, final double touchRadiusInMeters) {
        if (isVisible() && isSelectable()) {
            synchronized (mLock) {
                // Walks from the end, highest z-index first, so the first hit is the topmost one.
                // An invisible or unselectable layer returns null without asking its children.
                ListIterator<Renderable> itr = mRenderables.listIterator(mRenderables.size());
                while (itr.hasPrevious()) {
                    Renderable renderable = itr.previous().selectTopMostRenderableAt(worldCoordinate, touchRadiusInMeters);
                    if (renderable != null) {
                        return renderable;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void onDataChanged(Renderable renderable) {
        // sortedInsert may take mLock again; Java monitors are reentrant, so the nested lock does
        // not block.
        synchronized (mLock) {
            // Re-insert the renderable at its new sorted position.
            mRenderables.remove(renderable);
            onRenderableRemoved(renderable);
            sortedInsert(renderable);
        }

    }

    protected abstract void sortedInsert(Renderable renderable);

    protected abstract void onRenderableRemoved(Renderable renderable);

    @Override
    void registerDataChangeListener(final DataChangeListener listener) {
        mDataChangeListener = listener;
    }

    @Override
    void unregisterDataChangeListener(final DataChangeListener listener) {
        mDataChangeListener = null;
    }

    /**
     * This comparator imposes orderings that are inconsistent with equals.
     *
     */
    private static class RenderableComparator implements Comparator<Renderable>, Serializable {
        private static final long serialVersionUID = 8958073544249513750L;

        @Override
        public int compare(final Renderable lhs, final Renderable rhs) {
            // Example: z-indexes 2 and 5 are ordered by z-index alone; two renderables both at
            // z-index 3 are ordered by hashCode, and only equal hashCodes compare as 0.
            final int res = Integer.compare(lhs.getZIndex(), rhs.getZIndex());
            // Collisions with existing z-indexes are resolved by comparing 'hashCodes' values.
            return (res == 0) ? Integer.compare(lhs.hashCode(), rhs.hashCode()) : res;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int res = super.hashCode();
        res = prime * res + mRenderables.hashCode();
        return res;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }

        if (!(obj instanceof RenderableLayerStrategy)) {
            return false;
        }

        RenderableLayerStrategy other = (RenderableLayerStrategy)obj;
        if (!mRenderables.equals(other.mRenderables)) {
            return false;
        }
        return true;
    }
}
