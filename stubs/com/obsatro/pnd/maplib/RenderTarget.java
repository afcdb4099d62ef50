// Stand-in for the interface com.obsatro.pnd.maplib.RenderTarget of the TomTom MapLib SDK.
package com.obsatro.pnd.maplib;

/**
 * Draws vertex buffers with a render state.
 */
interface RenderTarget {
    void draw(VertexBuffer buffer, RenderState state);
}
