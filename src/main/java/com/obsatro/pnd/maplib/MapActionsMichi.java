package com.obsatro.pnd.maplib;

import android.util.Log;

import com.obsatro.navkit.map.Coordinate;
import com.obsatro.navkit.map.Interaction;
import com.obsatro.navkit.map.MapHolder;
import com.obsatro.navkit.map.Point;
import com.obsatro.pnd.maplib.MapListener.TouchType;

/**
 * Implementation of the MapActionListener interface for Michi MapViewer.
 *
 */
class MapActionsMichi implements MapActionListener {
    private static final String TAG = MapActionsMichi.class.getSimpleName();

    /** The MapHolder to get the map and the interaction from. */
    private final MapHolder mMapHolder;
    /** The Interaction object to use to control the map. */
    private final Interaction mInteraction;

    /** The map controller to get the renderable layer and the environment from. */
    private final MapControllerMichi mMapController;

    /** The point where the currently active pan started. */
    private Point mPanStartingPoint;

    /** The velocity tracker for calculating the velocity of panning in horizontal direction. */
    private ChangeTracker mPanXVelocity;
    /** The velocity tracker for calculating the velocity of panning in vertical direction. */
    private ChangeTracker mPanYVelocity;

    /** Whether the pinching was started or not. */
    private boolean mIsPinching;
    /** The scale the pinching started with. */
    private float mPinchStartingScale;
    /** The velocity tracker for calculating the velocity of pinching. */
    private ChangeTracker mPinchVelocity;

    /** The listener to use the result of actions on. Used to pass the result object on to other listeners. */
    private final MapActionListenerImp mListener;

    /**
     * Constructor taking a map holder and map controller.
     * @param listener The MapActions object to use the result on.
     * @param mapController The map controller to use.
     * @param mapHolder The MapHolder to use to get the map from.
     */
    public MapActionsMichi(MapActionListenerImp listener, MapControllerMichi mapController, MapHolder mapHolder) {
        mMapHolder = mapHolder;
        mInteraction = mMapHolder.getInteraction();
        mMapController = mapController;
        mListener = listener;
    }

    @Override
    public void startTranslation(int x, int y) {
        // Starts a pan and creates fresh velocity trackers at the touch point.
        mPanStartingPoint = new Point(x, y);

        mPanXVelocity = new ChangeTracker(x);
        mPanYVelocity = new ChangeTracker(y);

        mInteraction.panBegin(mPanStartingPoint);
    }

    @Override
    public void endTranslation() {
        // A pinch takes precedence: when one was active, only pinchEnd is sent, with the pinch
        // velocity.
        if (mIsPinching) {
            // Only scaling should be applied if pinching
            mInteraction.pinchEnd(mPinchVelocity.getVelocity());
            mPinchVelocity = null;
            mIsPinching = false;
        } else if (mPanXVelocity != null && mPanYVelocity != null) {
            // Apply panning if not pinching
            Point velocity = new Point((int) mPanXVelocity.getVelocity(), (int) mPanYVelocity.getVelocity());
            // Velocities are truncated to whole units per second to fit the Point.
            mInteraction.panEnd(velocity);
            mPanXVelocity = null;
            mPanYVelocity = null;
        } else {
            // Reached when endTranslation arrives without a preceding startTranslation, or when it
            // is called twice in a row.
            Log.e(TAG, "endTranslation() called but panXVelocity and/or panYVelocity are null");
        }
    }

    @Override
    public void onDrag(int startX, int startY, int endX, int endY) {
        // Once a pinch has begun, drags are ignored until endTranslation clears mIsPinching.
        if (mIsPinching) {
            // Ongoing pinching so no panning should be applied
            return;
        }

        // Requires startTranslation to have run, since the trackers and the start point are null
        // before it.
        mPanXVelocity.update(endX);
        mPanYVelocity.update(endY);
        // The delta is measured from the pan start, not from the previous drag. Start (100, 200)
        // and end (130, 190) give (30, -10). startX and startY are not used.
        Point panDelta = new Point(endX - mPanStartingPoint.getX(), endY - mPanStartingPoint.getY());
        mInteraction.panUpdate(panDelta);
    }

    @Override
    public void onPinch(int x, int y, float scale) {
        final Point point = new Point(x, y);

        // The first pinch event only records its scale and begins the pinch; it sends no update.
        if (!mIsPinching) {
            // On a new pinch, store the starting values
            mPinchStartingScale = scale;
            mPinchVelocity = new ChangeTracker(scale);

            mInteraction.pinchBegin(point);

            mIsPinching = true;
        } else {
            // Ongoing pinch, perform scaling
            mPinchStartingScale *= scale;

            // Calculate a new scale based on the starting point and the scale
            // Set the new scale
            mInteraction.pinchUpdate(point, mPinchStartingScale);
            // mPinchStartingScale holds the running product of the per-event scales. Events 1.0,
            // 1.1, 1.1 send 1.1 and then 1.21, and the velocity tracks that product.
            mPinchVelocity.update(mPinchStartingScale);
        }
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
    public void handleMarkerTouch(int x, int y, TouchType touchType) {
        // Marker touches are only passed on to the map Interaction; nothing here reports a
        // selection. Other touch types are logged and ignored.
        switch (touchType) {
        case SINGLE_TAP:
            mInteraction.tap(new Point(x, y));
            break;
        case LONG_PRESS_BEGIN:
            mInteraction.longPress(new Point(x, y));
            break;
        case LONG_PRESS_END:
            mInteraction.longPressRelease(new Point(x, y));
            break;
        default:
            Log.d(TAG, "Unsupported Marker TouchType: " + touchType);
        }
    }

    @Override
    public boolean handleRenderableTouch(int x, int y, TouchType touchType) {
        Coordinate mapCoords = toViewportCoords(x, y);
        // Longitude comes first in the array passed to selectTopMostRenderableAt.
        double[] coord = new double[] { mapCoords.getLongitude(), mapCoords.getLatitude() };
        double touchOffsetDegrees = calculateTouchOffset(x, y);
        com.obsatro.pnd.maplib.Renderable renderable = mMapController.getRenderableLayer().selectTopMostRenderableAt(coord, touchOffsetDegrees);

        // Returning false when nothing is within tolerance lets the caller fall back to a map
        // touch.
        if (renderable == null) {
            return false;
        }

        mListener.onRenderableSelected(renderable, x, y, touchType);
        return true;
    }

    private double calculateTouchOffset(int x, int y) {
        // The tolerance is clamped into int range before the cast, so a negative or very large
        // value cannot wrap.
        int touchTolerance = (int) MathUtils.clamp(this.mMapController.getEnvironment().getTouchTolerance(), 0L, Integer.MAX_VALUE);

        // Grab the coordinates of where the touch started
        Coordinate startPoint = toViewportCoords(x, y);
        // Grab the coordinates of the symbolic touch tolerance point to the east (right) of the touch start point
        Coordinate endPoint = toViewportCoords(x + touchTolerance, y);

        // The result is a longitude difference, in Coordinate's units, spanning touchTolerance
        // pixels to the right of the touch.
        return Math.abs(startPoint.getLongitude() - endPoint.getLongitude());
    }

    private Coordinate toViewportCoords(int x, int y) {
        return mMapHolder.getMap().toWorldCoordinate(new Point(x, y));
    }

    /**
     * Class to allow simple calculation of the change over time, smoothed out.
     * Allows tracking of the changes.
     */
    static class ChangeTracker {
        /** Value used when applying low pass filter. */
        private static final float LOW_PASS_FILTER = 0.33333f;
        /** One second in milliseconds. */
        private static final float ONE_SECOND_MILLIS = 1000f;

        /** The previous value of when the velocity was last calculted. */
        private float mPrevValue;
        /** The previous time in milliseconds since 1970 of when the velocity was last calculted. */
        private long mPrevTimeMillis;

        /** The calculated velocity of the changes. */
        private float mVelocity;

        /**
         * Constructor setting the starting point for the tracking.
         * @param startingValue The value to start the tracking at.
         */
        public ChangeTracker(float startingValue) {
            // The first update measures its elapsed time from the tracker's creation.
            mPrevTimeMillis = System.currentTimeMillis();
            mPrevValue = startingValue;
        }

        /**
         * Updates the velocity based on the current value.
         * @param value The new value to calculate the velocity from.
         */
        public void update(float value) {
            // Get the current time
            long time = System.currentTimeMillis();
            if (time == mPrevTimeMillis) {
                // No time has passed yet, so the change is measured by a later update
                return;
            }
            // Calculate the time since the last check
            float timePassed = time - mPrevTimeMillis;

            // Get the difference
            float change = value - mPrevValue;
            // Apply low pass to smooth out the values
            change = applyLowPassFilter(change);

            // Adjust the change to be "per second"
            change *= ONE_SECOND_MILLIS / timePassed;
            // Adjust the velocity based by taking into account
            // the value and the previous velocity
            if (mPrevValue + value != 0) {
                mVelocity = (mVelocity * mPrevValue + change * value) / (mPrevValue + value);
            }

            // Example: a value going from 100 to 130 after 50 ms gives a change of 30 / 3 = 10,
            // times 1000 / 50 = 200 per second. Starting from velocity 0, the weighted result is
            // (0 * 100 + 200 * 130) / 230, about 113.
            mPrevValue = value;
            mPrevTimeMillis = time;
        }

        /**
         * @return The currently calculated velocity.
         */
        public float getVelocity() {
            // This stays 0 if update was never called.
            return mVelocity;
        }

        /**
         * Applies a low pass filter to the value.
         * @param rawValue The value to apply the filter to.
         * @return The value after the filter.
         */
        private static float applyLowPassFilter(float rawValue) {
            // Scales each change by about one third; the filter keeps no memory of earlier values.
            return rawValue * LOW_PASS_FILTER;
        }
    }
}
