// Stand-in for com.obsatro.pnd.maplib.CustomOverlayRenderer of the TomTom MapLib SDK: the MapViewer2 custom overlay holding the renderable layer; MapViewer2 never asks it to draw here.
package com.obsatro.pnd.maplib;

import java.io.IOException;

/**
 * The custom overlay MapViewer2 draws renderables with. It owns the root renderable layer.
 */
class CustomOverlayRenderer {
    private final RenderableLayer mRootRenderableLayer;

    /**
     * @throws IOException when the overlay's resources cannot be read.
     */
    CustomOverlayRenderer() throws IOException {
        mRootRenderableLayer = new RenderableLayer();
    }

    RenderableLayer getRootRenderableLayer() {
        return mRootRenderableLayer;
    }

    /** Releases the renderables; the overlay cannot draw afterwards. */
    void releaseResources() {
        mRootRenderableLayer.clear();
        mRootRenderableLayer.release();
    }
}
