/*
 * Turns MotionEvents into pan callbacks on an Interaction, tracking one pointer whose down
 * position is the origin. A pan starts only when the tracked finger, as the only pointer, moves at
 * least the touch slop from the origin; each move then reports the total translation from the
 * origin and feeds two RateOfChangeCalculators. A second finger landing, the last finger lifting
 * or a cancel ends the pan and reports the X and Y velocities in pixels per second. When one of
 * two fingers lifts, tracking moves to the other finger with a fresh origin.
 */
package com.obsatro.navkit.map.sdk;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.obsatro.navkit.map.Interaction;
import com.obsatro.navkit.map.Point;

/**
 * Detector of pan gestures.
 * <p>
 * While processing MotionEvents
 * calls the Interaction to notify pan gestures.
 * <p>
 * A pan gesture is either a one-finger drag across the screen,
 * or a one-finger drag when another finger stays down on the screen without moving.
 */
final class PanGestureDetector {
    private static int INVALID_POINTER_ID = -1;

    private final Interaction mInteraction;
    /**
     * Scaled touch slop in pixels: the distance a finger must travel on either axis before a drag
     * counts as a pan.
     */
    private final int mTouchSlop;

    private float mOriginX = 0.0f;
    private float mOriginY = 0.0f;

    private int mActivePointerId = INVALID_POINTER_ID;

    private final RateOfChangeCalculator mVelocityCalculatorX;
    private final RateOfChangeCalculator mVelocityCalculatorY;

    private boolean mPanOngoing = false;

    public PanGestureDetector(final Context context, final com.obsatro.navkit.map.Environment env, final Interaction interaction) {
        final ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        mTouchSlop = viewConfiguration.getScaledTouchSlop();

        // A sixteenth of an inch converted to pixels; at 160 dpi that is 10 pixels, the change
        // that updates velocity within the 100 ms window.
        final float velocityValueThresholdInches = 0.0625f;
        final float velocityValueThresholdPixels = (float) env.getDpi() * velocityValueThresholdInches;
        final long velocityTimeThresholdMillis = 100L;
        mVelocityCalculatorX =
                new RateOfChangeCalculator(velocityValueThresholdPixels, velocityTimeThresholdMillis);
        mVelocityCalculatorY =
                new RateOfChangeCalculator(velocityValueThresholdPixels, velocityTimeThresholdMillis);

        mInteraction = interaction;
    }

    public boolean processMotionEvent(final MotionEvent event) {
        boolean handled = false;

        final int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                final int pointerIndex = event.getActionIndex();
                startTrackingPointer(event, pointerIndex);
                handled = true;
                break;
            }

            // A second finger ends the pan; no new pan can start while two pointers are down,
            // because ACTION_MOVE only acts on one.
            case MotionEvent.ACTION_POINTER_DOWN: {
                if (mPanOngoing) {
                    panEnd(event);
                    handled = true;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (1 == event.getPointerCount()) {
                    if (!mPanOngoing) {
                        final float translationX = getTotalTranslationX(event);
                        final float translationY = getTotalTranslationY(event);
                        // Either axis alone can pass the slop: with a slop of 8, a move of 2 right
                        // and 9 down starts the pan.
                        if ((Math.abs(translationX) >= mTouchSlop)
                                || (Math.abs(translationY) >= mTouchSlop)) {
                            panBegin(event);
                            handled = true;
                        }
                    } else {
                        panUpdate(event);
                        handled = true;
                    }
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                if (2 == event.getPointerCount()) {
                    // The action index is the finger lifting, so the other of the two continues:
                    // if index 0 lifts, index 1 becomes tracked, with its current position as the
                    // new origin.
                    final int pointerToContinue = (0 == event.getActionIndex()) ? 1 : 0;
                    startTrackingPointer(event, pointerToContinue);
                    handled = true;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mPanOngoing) {
                    panEnd(event);
                    handled = true;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                // Resetting zeroes the accumulated rate before panEnd reads it, so a cancelled
                // drag does not report the velocity built up while dragging.
                if (mPanOngoing) {
                    mVelocityCalculatorX.reset();
                    mVelocityCalculatorY.reset();
                    panEnd(event);
                    handled = true;
                }
                break;
            }
        }
        return handled;
    }

    private float getTotalTranslationX(final MotionEvent event) {
        float totalTranslationX = 0.0f;
        // findPointerIndex gives -1 when the tracked pointer is missing from the event, for
        // example after panEnd cleared the id; the translation is then 0.
        final int pointerIndex = event.findPointerIndex(mActivePointerId);
        if (pointerIndex >= 0) {
            totalTranslationX = event.getX(pointerIndex) - mOriginX;
        }
        return totalTranslationX;
    }

    private float getTotalTranslationY(final MotionEvent event) {
        float totalTranslationY = 0.0f;
        final int pointerIndex = event.findPointerIndex(mActivePointerId);
        if (pointerIndex >= 0) {
            totalTranslationY = event.getY(pointerIndex) - mOriginY;
        }
        return totalTranslationY;
    }

    /**
     * Clears any pan state and restarts both velocity calculators at zero translation and the
     * event's own time, so later rates use the same clock as the events.
     */
    private void startTrackingPointer(final MotionEvent event, final int pointerIndex) {
        mPanOngoing = false;
        mActivePointerId = event.getPointerId(pointerIndex);
        mOriginX = event.getX(pointerIndex);
        mOriginY = event.getY(pointerIndex);

        final long currentTimeMillis = event.getEventTime();
        mVelocityCalculatorX.reset(0.0f, currentTimeMillis);
        mVelocityCalculatorY.reset(0.0f, currentTimeMillis);
    }

    private void panBegin(MotionEvent event) {
        // The reported start is the origin where the finger went down, not where it crossed the
        // slop; the update right after reports the distance already travelled.
        mInteraction.panBegin(new Point((int) mOriginX, (int) mOriginY));
        mPanOngoing = true;
        panUpdate(event);
    }

    private void panUpdate(MotionEvent event) {
        final long currentTimeMillis = event.getEventTime();
        final float translationX = getTotalTranslationX(event);
        final float translationY = getTotalTranslationY(event);
        mVelocityCalculatorX.addValue(translationX, currentTimeMillis);
        mVelocityCalculatorY.addValue(translationY, currentTimeMillis);

        // Translations are truncated toward zero: 12.7 pixels becomes 12.
        mInteraction.panUpdate(
                new Point((int) translationX, (int) translationY));
    }

    private void panEnd(MotionEvent event) {
        // A last update includes the final position in the velocity before it is read.
        panUpdate(event);

        final float velocityX = mVelocityCalculatorX.getRateOfChange();
        final float velocityY = mVelocityCalculatorY.getRateOfChange();
        // Velocities are in pixels per second, truncated to whole numbers.
        mInteraction.panEnd(new Point((int) velocityX, (int) velocityY));
        mPanOngoing = false;

        mActivePointerId = INVALID_POINTER_ID;
        mOriginX = 0.0f;
        mOriginY = 0.0f;
    }
}
