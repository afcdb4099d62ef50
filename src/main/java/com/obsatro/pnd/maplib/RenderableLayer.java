package com.obsatro.pnd.maplib;

import com.obsatro.navkit.map.Layer;
import com.obsatro.navkit.map.Map;

/**
 * Provides a collection of Renderables. These layers can be added to the MapView and made invisible using {@link #setVisibility(boolean)}.
 *
 */
public class RenderableLayer extends Renderable implements DataChangeListener {

    /**
     * Every collection and drawing operation is delegated here. updateStrategy can replace it, and
     * renderables already held by the old strategy are not moved to the new one.
     */
    private RenderableLayerStrategy mRenderableLayerStrategy;

    /**
     * Default constructor for manual RenderableLayers.
     */
    public RenderableLayer() {
        // Standalone layer: visible, selectable, z-index 0, with the Richfield strategy keeping
        // the list and drawing it through render().
        super(true, true, 0);
        mRenderableLayerStrategy = new RenderableLayerRichfieldStrategy();
    }

    /**
     * Initializes a new instance of the {@link RenderableLayer} class.
     *
     * This constructor is only used internally to create RenderableLayer instances that are used for the layers in the Map.
     */
    RenderableLayer(Map map, Layer rootLayer) {
        // Map-backed layer. The strategy creates its own child layer under rootLayer.
        super(true, true, 0);
        mRenderableLayerStrategy = new RenderableLayerMichiStrategy(map, rootLayer);
    }

    /**
     * Adds a Renderable to the layer.
     *
     * @param renderable Renderable to add.
     */
    public void add(Renderable renderable) {
        mRenderableLayerStrategy.add(renderable);
    }

    /**
     * Removes a Renderable from the layer.
     *
     * @param renderable The Renderable to remove.
     * @return True if the Renderable was successfully removed.
     */
    public boolean remove(Renderable renderable) {
        return mRenderableLayerStrategy.remove(renderable);
    }

    /**
     * Returns if the layer contains the given Renderable.
     *
     * @param renderable Renderable to check.
     * @return True if the Renderable is contained in the layer.
     */
    public boolean contains(Renderable renderable) {
        return mRenderableLayerStrategy.contains(renderable);
    }

    /**
     * Removes all Renderables from the layer and releases them.
     */
    public void clear() {
        mRenderableLayerStrategy.clear();
    }

    /**
     * Returns whether this layer is empty.
     *
     * @return True if the layer is empty.
     */
    public boolean isEmpty() {
        return mRenderableLayerStrategy.isEmpty();
    }

    /**
     * Gets the number of elements in this layer.
     *
     * @return The number of elements in this layer.
     */
    public int size() {
        return mRenderableLayerStrategy.size();
    }

    /**
     * The value is stored in two places. This object's z-index is what a parent's comparator
     * reads. The strategy's copy triggers a notification to any registered listener.
     */
    @Override
    public void setZIndex(int zIndex) {
        super.setZIndex(zIndex);
        mRenderableLayerStrategy.setZIndex(zIndex);
    }

    @Override
    public void update() {
        mRenderableLayerStrategy.update();
    }

    @Override
    void render(RenderTarget target, RenderState state) {
        mRenderableLayerStrategy.render(target, state);
    }

    @Override
    void addTo(Layer layer) {
        mRenderableLayerStrategy.addTo(layer);
    }

    @Override
    void removeFrom(Layer layer) {
        mRenderableLayerStrategy.removeFrom(layer);
    }

    @Override
    public boolean isValid() {
        return mRenderableLayerStrategy.isValid();
    }

    @Override
    public void release() {
        mRenderableLayerStrategy.release();
    }

    @Override
    public void registerDataChangeListener(final DataChangeListener listener) {
        mRenderableLayerStrategy.registerDataChangeListener(listener);
    }

    @Override
    public void unregisterDataChangeListener(final DataChangeListener listener) {
        mRenderableLayerStrategy.unregisterDataChangeListener(listener);
    }

    /**
     * The strategy responds by removing the changed child and re-inserting it at its sorted
     * position.
     */
    @Override
    public void onDataChanged(Renderable renderable) {
        mRenderableLayerStrategy.onDataChanged(renderable);
    }

    @Override
    public Renderable selectTopMostRenderableAt(final double[] worldCoordinate, final double touchRadiusInMeters) {
        return mRenderableLayerStrategy.selectTopMostRenderableAt(worldCoordinate, touchRadiusInMeters);
    }

    /**
     * Called by RenderableLayerMichiStrategy.add so a nested layer uses the same map and root
     * layer as its parent.
     */
    void updateStrategy(RenderableLayerStrategy strategy) {
        mRenderableLayerStrategy = strategy;
    }

    /**
     * The strategy hash covers the contained renderables. Adding or removing children therefore
     * changes this layer's hash, and with it its tie-break order under equal z-indexes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + mRenderableLayerStrategy.hashCode();
        return result;
    }

    /**
     * Equal only when the base fields match and both strategies hold equal renderable lists.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }

        if (!(obj instanceof RenderableLayer)) {
            return false;
        }

        RenderableLayer other = (RenderableLayer)obj;
        if (!mRenderableLayerStrategy.equals(other.mRenderableLayerStrategy)) {
            return false;
        }
        return true;
    }
}
