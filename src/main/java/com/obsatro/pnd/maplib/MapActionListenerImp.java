package com.obsatro.pnd.maplib;

import com.obsatro.mapviewer2.MapViewer2Wrapper;
import com.obsatro.navkit.map.MapHolder;
import com.obsatro.pnd.maplib.MapListener.TouchType;

import java.util.List;

/**
 * The implementation class for all actions that can be done on the map.
 */
class MapActionListenerImp implements MapActionListener {
    /** The instance of a MapController to set the new values on. */
    private final MapController mMapController;

    /** List of all map listeners currently in use and to notify of map events. */
    private final List<MapListener> mMapListeners;

    /** The actions to use on the map. */
    private final MapActionListener mActionListener;

    /** Whether a marker has been touched or not. Used to determine if an marker specific listener must be called. */
    private boolean mMarkerTouched;

    /** The renderable that was last selected when long press was initiated. */
    private Renderable mLastRenderableLongPressed;

    /**
     * Constructor taking a mapviewerwrapper integration and map controller.
     * @param mapviewer The map viewer integration to use.
     * @param mapController The map controller to use.
     * @param listeners List of all map listeners currently in use and to notify of map events.
     */
    public MapActionListenerImp(MapViewer2Wrapper mapviewer, MapController mapController, List<MapListener> listeners) {
        // The Richfield actions get this instance, so selection results come back through
        // onMarkerSelected and onRenderableSelected.
        mMapController = mapController;
        mMapListeners = listeners;
        mActionListener = new MapActionsRichfield(this, mapController, mapviewer);
    }

    /**
     * Constructor taking a map holder and map controller.
     * @param mapHolder The map holder to use.
     * @param mapController The map controller to use.
     * @param listeners List of all map listeners currently in use and to notify of map events.
     */
    public MapActionListenerImp(MapHolder mapHolder, MapControllerMichi mapController, List<MapListener> listeners) {
        mMapController = mapController;
        mMapListeners = listeners;
        // Michi marker selections arrive through the listener list. This listener sets
        // mMarkerTouched so the tap and long-press handlers can check it.
        final MapListener renderableListener = new MapListener() {

            @Override
            public void onDrag(int x, int y, int dragX, int dragY) {
                /* Intentionally empty */
            }

            @Override
            public void onMapTouched(int x, int y, TouchType touchType) {
                /* Intentionally empty */
            }

            @Override
            public void onMarkerSelected(Marker marker, TouchType touchType) {
                mMarkerTouched = true;
            }

            @Override
            public void onRenderableSelected(Renderable renderable, int x, int y, TouchType touchType) {
                /* Intentionally empty */
            }
        };
        // This adds to the caller's list, so the list passed in is changed, and this listener
        // receives every event the other listeners get.
        listeners.add(renderableListener);
        mActionListener = new MapActionsMichi(this, mapController, mapHolder);
    }

    @Override
    public void startTranslation(int x, int y) {
        mActionListener.startTranslation(x, y);
    }

    @Override
    public void endTranslation() {
        mActionListener.endTranslation();
    }

    @Override
    public void onDrag(int startX, int startY, int endX, int endY) {
        // A pan is dropped when panning is off. It is also dropped when auto center is on and a
        // user pan may not turn it off. Otherwise auto center is switched off before the map
        // moves.
        if (!mMapController.isPanEnabled()) {
            // Panning not enabled, do nothing
            return;
        } else if (mMapController.isAutoCenterEnabled()) {
            // The pan will disable auto center if enabled and allowed
            if (mMapController.isUserPanDisablesAutoCenterEnabled()) {
                mMapController.setAutoCenterEnabled(false);
            } else {
                return;
            }
        }

        // The map is moved before the listeners hear of the drag.
        mActionListener.onDrag(startX, startY, endX, endY);
        // Listeners are notified while holding the list's lock.
        synchronized (mMapListeners) {
            for (MapListener listener : mMapListeners) {
                listener.onDrag(startX, startY, endX, endY);
            }
        }
    }

    @Override
    public void onPinch(int x, int y, float scale) {
        if (!mMapController.isZoomEnabled()) {
            return;
        }

        mActionListener.onPinch(x, y, scale);
    }

    @Override
    public void onTap(int x, int y) {
        // Markers are checked first. A marker selection must set mMarkerTouched before the next
        // line for renderables and the map to be skipped.
        handleMarkerTouch(x, y, TouchType.SINGLE_TAP);

        // Because of short-circuit evaluation, renderables are hit-tested only when no marker was
        // touched.
        if (!mMarkerTouched && !handleRenderableTouch(x, y, TouchType.SINGLE_TAP)) {
            // Only notify map touch of no marker or renderable was selected
            handleMapTouch(x, y, TouchType.SINGLE_TAP);
        }

        // The flag is reset so the next gesture does not see a stale marker hit.
        mMarkerTouched = false;
    }

    @Override
    public void onDoubleTap(int x, int y) {
        /* Intentionally empty */
    }

    @Override
    public void onLongPress(int x, int y) {
        // The priority is the same as in onTap: marker, then renderable, then map.
        handleMarkerTouch(x, y, TouchType.LONG_PRESS_BEGIN);

        if (!mMarkerTouched && !handleRenderableTouch(x, y, TouchType.LONG_PRESS_BEGIN)) {
            handleMapTouch(x, y, TouchType.LONG_PRESS_BEGIN);
        }

        mMarkerTouched = false;
    }

    @Override
    public void onLongPressReleased(int x, int y) {
        // A long-press release goes to the renderable remembered at LONG_PRESS_BEGIN; the release
        // point is not hit-tested again.
        handleMarkerTouch(x, y, TouchType.LONG_PRESS_END);

        if (!mMarkerTouched) {
            if (mLastRenderableLongPressed != null) {
                // This call also clears mLastRenderableLongPressed, because the touch type is not
                // LONG_PRESS_BEGIN.
                onRenderableSelected(mLastRenderableLongPressed, x, y, TouchType.LONG_PRESS_END);
            } else {
                handleMapTouch(x, y, TouchType.LONG_PRESS_END);
            }
        }

        mMarkerTouched = false;
    }

    @Override
    public void handleMarkerTouch(int x, int y, TouchType touchType) {
        // Only notify markers once map is ready to do so
        if (!mMapController.isMapReady()) {
            // When the map is not ready, mMarkerTouched stays false and the touch falls through to
            // renderables or the map.
            return;
        }
        mActionListener.handleMarkerTouch(x, y, touchType);
    }

    @Override
    public boolean handleRenderableTouch(int x, int y, TouchType touchType) {
        return mActionListener.handleRenderableTouch(x, y, touchType);
    }

    /**
     * Called when a {@link Marker} has been selected. Calls all locally added {@link MapListener}s with the touched information.
     * @param marker The marker that was selected.
     * @param touchType The type of touch that caused the event, can be used to distinguish a tap from a long press.
     */
    public void onMarkerSelected(Marker marker, TouchType touchType) {
        // The flag is set before notifying, so the gesture handler that triggered this sees the
        // marker as touched.
        mMarkerTouched = true;

        synchronized (mMapListeners) {
            for (MapListener child : mMapListeners) {
                child.onMarkerSelected(marker, touchType);
            }
        }
    }

    /**
     * Called when a {@link Renderable} has been selected. Calls all locally added {@link MapListener}s with the touched information.
     * @param renderable The Renderable that was selected.
     * @param x The horizontal position on the screen.
     * @param y The vertical position on the screen.
     * @param touchType The type of touch that caused the event, can be used to distinguish a tap from a long press.
     */
    public void onRenderableSelected(Renderable renderable, int x, int y, TouchType touchType) {
        // Only a long-press start is remembered; any other renderable selection forgets it.
        if (touchType == TouchType.LONG_PRESS_BEGIN) {
            mLastRenderableLongPressed = renderable;
        } else {
            mLastRenderableLongPressed = null;
        }

        synchronized (mMapListeners) {
            for (MapListener child : mMapListeners) {
                child.onRenderableSelected(renderable, x, y, touchType);
            }
        }
    }

    /**
     * Called when no {@link Marker} or {@link Renderable} has been selected, meaning the press was registered on an empty spot of the map.
     * Calls all locally added {@link MapListener}s with the touched information.
     * @param x The horizontal position on the screen.
     * @param y The vertical position on the screen.
     * @param touchType The type of touch that caused the event, can be used to distinguish a tap from a long press.
     */
    private void handleMapTouch(int x, int y, TouchType touchType) {
        synchronized (mMapListeners) {
            for (MapListener child : mMapListeners) {
                child.onMapTouched(x, y, touchType);
            }
        }
    }
}
