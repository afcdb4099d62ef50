// Stand-in for com.obsatro.mapviewer2.MapViewer2Wrapper of the native MapViewer2 library (SWIG wrapper; libMapViewer2.so and the NavKit it connects to are not available); without NavKit it never connects, so its connection observer is never called.
package com.obsatro.mapviewer2;

import com.obsatro.mapviewer2.mapviewer.CMapViewer2ColorScheme;
import com.obsatro.mapviewer2.mapviewer.CMapViewer2Layers;
import com.obsatro.mapviewer2.mapviewer.CMapViewer2ViewControl;
import com.obsatro.mapviewer2.mapviewer.CMapViewer2VisualFeaturesConfiguration;
import com.obsatro.mapviewer2.mapviewer.IMapViewer2ConnectionObserver;
import com.obsatro.mapviewer2.mapviewer.IMapViewer2SelectionCallback;
import com.obsatro.mapviewer2.mapviewer.TiMapViewer2SelectableElementType;
import com.obsatro.mapviewer2.mapviewer.TiMapViewer2ViewportCoordinates;

import java.io.File;
import java.net.URI;

/**
 * A map viewer that renders NavKit's map through the scene renderer at sceneRendererUri and
 * talks to NavKit on the reflection port.
 */
public class MapViewer2Wrapper {
    private static final String SCHEMES_PRESET = "schemes-preset";

    private final String mSceneRendererUri;
    private final int mDpi;
    private final int mReflectionPort;
    private final String mVisualCustomizationUri;
    private IMapViewer2ConnectionObserver mConnectionObserver;
    private final CMapViewer2ViewControl mViewControl = new CMapViewer2ViewControl();
    private final CMapViewer2Layers mLayers = new CMapViewer2Layers();
    private final CMapViewer2ColorScheme mColorScheme;
    private final CMapViewer2VisualFeaturesConfiguration mVisualFeatures = new CMapViewer2VisualFeaturesConfiguration();
    private boolean mActive;

    /**
     * @param reserved not used by the tree, which passes null.
     */
    public MapViewer2Wrapper(String sceneRendererUri, int dpi, int reflectionPort,
            IMapViewer2ConnectionObserver connectionObserver, Object reserved, String visualCustomizationUri) {
        mSceneRendererUri = sceneRendererUri;
        mDpi = dpi;
        mReflectionPort = reflectionPort;
        mConnectionObserver = connectionObserver;
        mVisualCustomizationUri = visualCustomizationUri;
        mColorScheme = new CMapViewer2ColorScheme(new File(new File(URI.create(sceneRendererUri)), SCHEMES_PRESET));
    }

    public CMapViewer2ViewControl GetViewControl() {
        return mViewControl;
    }

    public CMapViewer2Layers GetLayers() {
        return mLayers;
    }

    public CMapViewer2ColorScheme GetColorScheme() {
        return mColorScheme;
    }

    public CMapViewer2VisualFeaturesConfiguration GetVisualFeaturesConfiguration() {
        return mVisualFeatures;
    }

    /**
     * Looks for elements of the given types at the viewport position and hands at most
     * maxElements to the callback. Nothing is drawn here, so nothing is found and the callback is
     * not called.
     */
    public void SelectElementsViaViewport(TiMapViewer2ViewportCoordinates position, TiMapViewer2SelectableElementType[] types,
            long maxElements, IMapViewer2SelectionCallback callback) {
    }

    /** An inactive viewer stops rendering. */
    public void SetActive(boolean active) {
        mActive = active;
    }

    public void delete() {
        mActive = false;
        mConnectionObserver = null;
    }

    @Override
    public String toString() {
        return "MapViewer2 " + mSceneRendererUri + " dpi " + mDpi + " port " + mReflectionPort + " customization "
                + mVisualCustomizationUri + (mActive ? " active" : "") + (mConnectionObserver == null ? " deleted" : "");
    }
}
