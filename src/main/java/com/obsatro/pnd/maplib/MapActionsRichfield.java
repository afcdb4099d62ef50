package com.obsatro.pnd.maplib;

import com.obsatro.mapviewer2.MapViewer2Wrapper;
import com.obsatro.mapviewer2.mapviewer.CMapViewer2;
import com.obsatro.mapviewer2.mapviewer.CMapViewer2ViewControl;
import com.obsatro.mapviewer2.mapviewer.IMapViewer2SelectionCallback;
import com.obsatro.mapviewer2.mapviewer.TiMapViewer2AnimationMode;
import com.obsatro.mapviewer2.mapviewer.TiMapViewer2SelectableElementType;
import com.obsatro.mapviewer2.mapviewer.TiMapViewer2SelectedElement;
import com.obsatro.mapviewer2.mapviewer.TiMapViewer2SurfaceCoordinates;
import com.obsatro.mapviewer2.mapviewer.TiMapViewer2ViewportCoordinates;
import com.obsatro.mapviewer2.mapviewer.TiMapViewer2ViewportCoordinatesCheckedResult;
import com.obsatro.mapviewer2.mapviewer.TiMapViewer2WorldCoordinates;
import com.obsatro.pnd.maplib.MapListener.TouchType;

/**
 * Implementation of the MapActionListener interface for MapViewer2Wrapper.
 *
 */
class MapActionsRichfield implements MapActionListener {
    /** The MapViewer2Wrapper integration to do all the actions on. */
    private final MapViewer2Wrapper mMapViewer;

    /** The MapActions listener to put the results on. */
    private final MapActionListenerImp mListener;

    /** The MapController to check the zoom setting and to look up markers and renderables. */
    private final MapController mMapController;

    /** The quotient between the zoom-out and zoom-in. */
    private float mStartQuotient;
    private float mNormalizedScale;

    /**
     * Constructor taking a mapviewerwrapper integration and map controller.
     * @param listener The MapActions object to use the result on.
     * @param mapController The map controller to use.
     * @param mapViewer The MapViewer2Wrapper object to use.
     */
    public MapActionsRichfield(MapActionListenerImp listener, MapController mapController, MapViewer2Wrapper mapViewer) {
        mListener = listener;
        mMapController = mapController;
        mMapViewer = mapViewer;
    }

    @Override
    public void startTranslation(int x, int y) {
        TiMapViewer2ViewportCoordinates panPoint = toViewportCoords(x, y);

        CMapViewer2ViewControl viewControl = mMapViewer.GetViewControl();
        viewControl.StartPanning(panPoint);

        // Make sure to stop animations immediately with the drag
        viewControl.StopCameraAnimation();
        // In instantaneous mode each PanTo follows the finger without easing; endTranslation
        // switches back to fast animation.
        viewControl.SetAnimationMode(TiMapViewer2AnimationMode.EiMapViewer2AnimationInstantaneous, false);

        // Every coordinate wrapper is released with delete() once it is no longer used.
        panPoint.delete();

        float minScale = viewControl.GetMinScale();
        float maxScale = viewControl.GetMaxScale();
        // Stored per gesture, ln(max / min) turns a pinch factor into normalized-scale units. With
        // min 1 and max 1000 it is about 6.91.
        mStartQuotient = (float) Math.log(maxScale / minScale);
        // Pinch steps build on the normalized scale captured at the start of the gesture.
        mNormalizedScale = viewControl.GetNormalizedScale();
    }

    @Override
    public void endTranslation() {
        CMapViewer2ViewControl viewControl = mMapViewer.GetViewControl();
        TiMapViewer2WorldCoordinates wrc = viewControl.GetLookAtPointWorldCoords();
        TiMapViewer2ViewportCoordinates viewportCoordinates = viewControl.GetViewportCoordinates(wrc);

        // Panning stops at the viewport position of the current look-at point, not at the last
        // touch position.
        viewControl.StopPanning(viewportCoordinates);

        // Animated camera moves are restored after the gesture.
        viewControl.SetAnimationMode(TiMapViewer2AnimationMode.EiMapViewer2AnimationFast, true);

        viewportCoordinates.delete();
        wrc.delete();
    }

    @Override
    public void onDrag(int startX, int startY, int endX, int endY) {
        TiMapViewer2ViewportCoordinates panTo = toViewportCoords(endX, endY);

        CMapViewer2ViewControl viewControl = mMapViewer.GetViewControl();
        // Only the end point is passed; startX and startY are not used.
        viewControl.PanTo(panTo);

        panTo.delete();
    }

    @Override
    public void onPinch(int x, int y, float scale) {
        // The zoom setting is checked here as well as in MapActionListenerImp.
        if (!mMapController.isZoomEnabled()) {
            return;
        }

        // The anchor is set before the scale changes.
        setAnchorPoint(x, y);
        setNormalizedScale(scale);
    }

    @Override
    public void onTap(int x, int y) {
        /* Intentionally Empty */
    }

    @Override
    public void onDoubleTap(int x, int y) {
        /* Intentionally Empty */
    }

    @Override
    public void onLongPress(int x, int y) {
        /* Intentionally Empty */
    }

    @Override
    public void onLongPressReleased(int x, int y) {
        /* Intentionally Empty */
    }

    @Override
    public void handleMarkerTouch(int x, int y, final TouchType touchType) {
        TiMapViewer2ViewportCoordinates viewportCoordinates = toViewportCoords(x, y);

        TiMapViewer2SelectableElementType[] elementTypes = new TiMapViewer2SelectableElementType[] {TiMapViewer2SelectableElementType.EiMapViewer2SelectableCustomElement};
        // At most one custom element is selected at the touch point.
        mMapViewer.SelectElementsViaViewport(viewportCoordinates, elementTypes, 1L, new IMapViewer2SelectionCallback() {

            @Override
            public boolean OnMapViewer2ElementSelected(CMapViewer2 mapviewer, boolean selectionFlag, TiMapViewer2SelectedElement selectedMviewElement) {
                // With no hit, the listener is not called, so mMarkerTouched stays false.
                if (selectedMviewElement != null) {
                    Marker marker = mMapController.getMarkerWithId(selectedMviewElement.getCustomElementHandle());
                    mListener.onMarkerSelected(marker, touchType);
                }

                return true;
            }
        });

        viewportCoordinates.delete();
    }

    @Override
    public boolean handleRenderableTouch(int x, int y, TouchType touchType) {
        TiMapViewer2ViewportCoordinates viewportCoordinates = toViewportCoords(x, y);
        CMapViewer2ViewControl viewControl = mMapViewer.GetViewControl();
        TiMapViewer2WorldCoordinates worldCoordinates = viewControl.GetWorldCoordinates(viewportCoordinates);

        double longitude = LocationConverterRichfield.fromMicroDegreesToDecimal(worldCoordinates.getLongitudeMicroDegrees());
        double latitude = LocationConverterRichfield.fromMicroDegreesToDecimal(worldCoordinates.getLatitudeMicroDegrees());

        double[] coord = new double[] { longitude, latitude };

        double touchOffsetDegrees = calculateTouchOffset(x, y);

        // Longitude comes first in the coordinate array.
        Renderable renderable = mMapController.getRenderableLayer().selectTopMostRenderableAt(coord, touchOffsetDegrees);

        if (renderable != null) {
            mListener.onRenderableSelected(renderable, x, y, touchType);
        }

        // The wrappers are deleted on both the hit and the miss path.
        viewportCoordinates.delete();
        worldCoordinates.delete();

        return (renderable != null);
    }

    /**
     * Returns a new wrapper that the caller must delete; the surface coordinates are freed here.
     */
    private TiMapViewer2ViewportCoordinates toViewportCoords(int x, int y) {
        TiMapViewer2SurfaceCoordinates surfaceCoordinates = new TiMapViewer2SurfaceCoordinates(x, y);

        TiMapViewer2ViewportCoordinatesCheckedResult viewportCoordinates = mMapViewer.GetViewControl().GetViewportCoordinates(surfaceCoordinates);
        surfaceCoordinates.delete();

        return viewportCoordinates;
    }

    private void setAnchorPoint(int x, int y) {
        TiMapViewer2ViewportCoordinates viewportCoordinates = toViewportCoords(x, y);

        CMapViewer2ViewControl viewControl = mMapViewer.GetViewControl();
        viewControl.SetAnchorPointViaViewport(viewportCoordinates);

        viewportCoordinates.delete();
    }

    private void setNormalizedScale(float scale) {
        // The scaleFactor influences the speed and direction of the zoom
        double zoomAmplitude = Math.log(scale);

        // Requires startTranslation to have set mStartQuotient. With a quotient of 6.91, a factor
        // of 2 adds ln 2 / 6.91, about 0.10, and a factor of 0.5 subtracts the same amount.
        zoomAmplitude /= mStartQuotient;
        mNormalizedScale += (float) zoomAmplitude;

        // Ensure the mNormalizedScale variable is between 0.0 and 1.0
        mNormalizedScale = Math.min(1.0f, mNormalizedScale);
        // Because the value is clamped each step, pinching past the zoom limits builds up no
        // excess scale that would later have to be unwound.
        mNormalizedScale = Math.max(0.0f, mNormalizedScale);

        mMapViewer.GetViewControl().SetNormalizedScale(mNormalizedScale);
    }

    private double calculateTouchOffset(int x, int y) {
        // Grab the coordinates of where the touch started
        TiMapViewer2ViewportCoordinates startCoordinates = toViewportCoords(x, y);
        CMapViewer2ViewControl viewControl = mMapViewer.GetViewControl();

        // Grab the coordinates of the symbolic touch tolerance point to the east (right) of the touch start point
        final float mapViewTouchTolerance = 11;
        // The tolerance point is 11 screen pixels to the right of the touch.
        TiMapViewer2ViewportCoordinates toleranceCoordinates = toViewportCoords(x + (int) mapViewTouchTolerance, y);

        // Get the actual world coordinates from the screen touch tolerance coordinates
        TiMapViewer2WorldCoordinates touchWorldCoordinates = viewControl.GetWorldCoordinates(startCoordinates);
        TiMapViewer2WorldCoordinates toleranceWorldCoordinates = viewControl.GetWorldCoordinates(toleranceCoordinates);

        // Calculate the angular distance (difference between latitudes and/or longitudes in the same units) between the touch coordinates and the
        // coordinates of the touch tolerance point. This is done to adjust the raw screen coordinates to a more meaningful coordinate system which
        // maps to the earth, taking its curvature into account
        double touchTolerance = Math.abs(LocationConverterRichfield.fromMicroDegreesToDecimal(touchWorldCoordinates.getLongitudeMicroDegrees())
                - LocationConverterRichfield.fromMicroDegreesToDecimal(toleranceWorldCoordinates.getLongitudeMicroDegrees()));

        // The result is in decimal degrees of longitude. All four wrappers are deleted before
        // returning.
        startCoordinates.delete();
        touchWorldCoordinates.delete();
        toleranceCoordinates.delete();
        toleranceWorldCoordinates.delete();

        return touchTolerance;
    }
}
