// Stand-in for com.obsatro.mapviewer2.mapviewer.TiMapViewer2SelectableElementType of the native MapViewer2 library (SWIG wrapper; libMapViewer2.so and the NavKit it connects to are not available).
package com.obsatro.mapviewer2.mapviewer;

/**
 * Kinds of map elements a selection looks for.
 */
public enum TiMapViewer2SelectableElementType {
    EiMapViewer2SelectableCustomElement
}
