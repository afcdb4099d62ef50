package com.obsatro.pnd.maplib;

import com.obsatro.navkit.map.Layer;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link Primitive} Can be selected, which means that user can interact with object located on
 * map. It could be only one element at the point. If there are more primitives found there we
 * select top most. This is simple class which calculates Z-order. Bigger is the zIndex counter
 * value from higher stack of z-order.
 *
 */
public abstract class Primitive extends Renderable {
    /** Number of coordinates per single vertex. */
    static final int COORDINATES_PER_VERTEX = 2;

    /** Size of float in bytes. */
    static final int FLOAT_SIZE_BYTES = Float.SIZE / Byte.SIZE;

    /**
     * Listeners are called in registration order. Registering the same listener twice means it is
     * called twice, and unregister removes one entry.
     */
    private final List<DataChangeListener> mDataChangeListeners =
        new ArrayList<DataChangeListener>();

    private boolean mMarkedForRemove;


    /**
     * <code>Renderable constructor</code>.
     *
     * @param visible    - If renderable is visible.
     * @param selectable - If renderable is selectable.
     * @param zIndex     - Z order in layer.
     */
    protected Primitive(final boolean visible, final boolean selectable, final int zIndex) {
        super(visible, selectable, zIndex);
    }


    @Override
    public void setZIndex(final int zIndex) {
        // Listeners are notified after the new index is stored.
        super.setZIndex(zIndex);
        notifyDataChanged();
    }


    /**
     * Iterates the live list, so a listener that registers or unregisters during the callback
     * causes a ConcurrentModificationException.
     */
    protected void notifyDataChanged() {
        for (final DataChangeListener listener : mDataChangeListeners) {
            listener.onDataChanged(this);
        }
    }

    /**
     * Marks the primitive for removal.<br/>
     * After calling, the object may not be used any longer.
     */
    @Override
    public void release() {
        //this property handling needs to be set as first, because
        //it prevents data change in the published event.
        //So please do not change it.
        mMarkedForRemove = true;
    }

    /**
     * Once set by release(), this flag is never cleared.
     */
    boolean isMarkedForRemove() {
        return mMarkedForRemove;
    }

    @Override
    public void registerDataChangeListener(final DataChangeListener listener) {
        mDataChangeListeners.add(listener);
    }

    @Override
    public void unregisterDataChangeListener(final DataChangeListener listener) {
        mDataChangeListeners.remove(listener);
    }

    /**
     * Default no-ops for primitives with no native map counterpart.
     */
    @Override
    void addTo(final Layer layer) {
    }

    @Override
    void removeFrom(final Layer layer) {
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (mMarkedForRemove ? 1231 : 1237);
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

        if (!(obj instanceof Primitive)) {
            return false;
        }
        final Primitive other = (Primitive) obj;
        // A released primitive never equals an unreleased one with otherwise equal state.
        if (mMarkedForRemove != other.mMarkedForRemove) {
            return false;
        }
        return true;
    }

}
