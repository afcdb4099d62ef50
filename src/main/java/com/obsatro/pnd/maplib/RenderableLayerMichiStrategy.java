/*
 * Mirrors the sorted renderable list into a native map layer instead of drawing anything itself;
 * the constructor creates that layer under the given root layer. Inserts keep the native layer's
 * add order equal to the list order by taking out and re-adding every later element, and only
 * visible renderables are ever added. Nested RenderableLayers get a strategy of this kind on the
 * same map and root, so each one gets a sibling native layer.
 */
package com.obsatro.pnd.maplib;

import com.obsatro.navkit.map.Layer;
import com.obsatro.navkit.map.Map;

import java.util.Collections;

class RenderableLayerMichiStrategy extends RenderableLayerStrategy {

    private final Layer mLayer;
    private final Layer mNativeRootLayer;
    private final Map mMap;

    RenderableLayerMichiStrategy(Map map, Layer rootLayer) {
        mMap = map;
        mNativeRootLayer = rootLayer;
        // addTo and removeFrom ignore their argument and act on this child layer.
        mLayer = mNativeRootLayer.addLayer();
    }

    @Override
    void add(Renderable renderable) {
        if (renderable instanceof RenderableLayer) {
            ((RenderableLayer)renderable).updateStrategy(new RenderableLayerMichiStrategy(mMap, mNativeRootLayer));
        }
        renderable.registerDataChangeListener(this);
        sortedInsert(renderable);
    }

    @Override
    void addTo(Layer layer) {
        synchronized (mLock) {
            for (Renderable renderable : mRenderables) {
                if (renderable.isVisible()) {
                    renderable.addTo(mLayer);
                }
            }
        }
    }

    @Override
    void removeFrom(Layer layer) {
        synchronized (mLock) {
            for (Renderable renderable : mRenderables) {
                renderable.removeFrom(mLayer);
            }
        }
    }

    @Override
    protected void sortedInsert(Renderable renderable) {
        synchronized (mLock) {
            // A miss returns -(insertion point) - 1; with z-indexes 1, 3, 5 and a new z-index of
            // 4, the search returns -3, which becomes index 2.
            int index = Collections.binarySearch(mRenderables, renderable, mComparator);
            if (index < 0) {
                index = -index - 1;
            }

            if (index < mRenderables.size()) {
                mRenderables.add(index, renderable);

                // An invisible renderable is not added natively, so the later elements can stay
                // where they are.
                if (renderable.isVisible()) {
                    // Remove the elements after the insertion point so they can be re-added on top of the new one.
                    for (int i = index + 1; i < mRenderables.size(); ++i) {
                        mRenderables.get(i).removeFrom(mLayer);
                    }

                    renderable.addTo(mLayer); // Add the new element.

                    for (int i = index + 1; i < mRenderables.size(); ++i) {
                        if (mRenderables.get(i).isVisible()) {
                            mRenderables.get(i).addTo(mLayer); // Proceed with (re-add).
                        }
                    }
                }
            } else {
                // In this case the z-index is greater than indices of all present renderables.
                mRenderables.add(renderable);
                if (renderable.isVisible()) {
                    renderable.addTo(mLayer);
                }
            }
        }
    }

    @Override
    protected void onRenderableRemoved(Renderable renderable) {
        renderable.removeFrom(mLayer);
    }

    @Override
    public void onDataChanged(Renderable renderable) {
        // A Polygon is re-sorted only when needsRebuilding() returns true; any other renderable is
        // re-sorted on every notification.
        if (renderable instanceof Polygon) {
            Polygon p = (Polygon)renderable;
            if (p.needsRebuilding()) {
                super.onDataChanged(renderable);
            }
        } else {
            super.onDataChanged(renderable);
        }
    }
}
