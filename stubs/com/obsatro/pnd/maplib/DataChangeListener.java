// Stand-in for the interface com.obsatro.pnd.maplib.DataChangeListener of the TomTom MapLib SDK.
package com.obsatro.pnd.maplib;

/**
 * Told when a renderable's data changes so that it must be drawn again.
 */
interface DataChangeListener {
    void onDataChanged(Renderable renderable);
}
