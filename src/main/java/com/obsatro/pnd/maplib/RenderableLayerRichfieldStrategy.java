/*
 * Keeps the renderables in the shared sorted list and draws them directly. render walks the list
 * in ascending z-index order, so higher z-indexes are drawn later, over lower ones. No native
 * layer is involved, so removal needs no extra clean-up.
 */
package com.obsatro.pnd.maplib;

import java.util.Collections;

class RenderableLayerRichfieldStrategy extends RenderableLayerStrategy {

    @Override
    void add(Renderable renderable) {
        renderable.registerDataChangeListener(this);
        sortedInsert(renderable);
    }

    @Override
    void render(RenderTarget target, RenderState state) {
        if (isValid() && isVisible()) {
            synchronized (mLock) {
                for (Renderable renderable : mRenderables) {
                    renderable.render(target, state);
                }
            }
        }
    }

    @Override
    protected void sortedInsert(Renderable renderable) {
        // Example: with z-indexes 2 and 7 and a new z-index of 5, the search returns -2 and the
        // renderable goes in at index 1.
        int index = Collections.binarySearch(mRenderables, renderable, mComparator);
        if (index < 0) {
            index = -index - 1;
        }

        synchronized (mLock) {
            if (index < mRenderables.size()) {
                mRenderables.add(index, renderable);
            } else {
                // In this case the z-index is greater than indices of all present renderables.
                mRenderables.add(renderable);
            }
        }
    }

    @Override
    protected void onRenderableRemoved(Renderable renderable) {
    }
}
