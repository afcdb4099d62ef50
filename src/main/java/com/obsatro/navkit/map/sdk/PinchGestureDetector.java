/*
 * Turns two-finger scaling reported by a ScaleGestureDetector into pinch callbacks on an
 * Interaction. onScaleBegin records the initial span and calls pinchBegin, each onScale reports
 * the scale factor relative to that span, and onScaleEnd only stores a velocity and an end time.
 * pinchEnd is called later from processMotionEvent: with the stored velocity once the last finger
 * lifts, or with zero if more than TIME_UNTIL_PINCH_END milliseconds pass first. A new pinch
 * beginning before then also closes the old one with zero.
 */
package com.obsatro.navkit.map.sdk;

import android.content.Context;
import android.view.MotionEvent;

import com.obsatro.navkit.map.Interaction;
import com.obsatro.navkit.map.Point;

/**
 * Detector of pinch gestures.
 * <p>
 * While processing MotionEvents
 * calls the Interaction to notify pinch gestures.
 * <p>
 * A pinch gesture is a two-finger pinch-zoom across the screen.
 */
final class PinchGestureDetector implements ScaleGestureDetector.OnScaleGestureListener {
    private final Interaction mInteraction;
    private ScaleGestureDetector mScaleGestureDetector;
    private final RateOfChangeCalculator mSpanVelocityCalculator;
    private float mPinchVelocity;

    public static final long TIME_UNTIL_PINCH_END = 100;
    /**
     * Nonzero only while a pinch has ended in the detector but pinchEnd has not yet been sent.
     */
    private long mScaleGestureEndTime = 0;
    private float mInitialSpan;
    /**
     * Set on the event where the last finger lifts and cleared when a new pinch begins; it decides
     * whether the stored velocity is reported.
     */
    private boolean allFingersUp;

    public PinchGestureDetector(final Context context, final com.obsatro.navkit.map.Environment environment, final Interaction interaction) {
        mInteraction = interaction;

        final float minSpanInches = 0.5f;
        // Half an inch in pixels, passed to the detector as its minimum span; at 320 dpi that is
        // 160 pixels.
        final int minSpan = (int) ((float) environment.getDpi() * minSpanInches);
        mScaleGestureDetector =
                new ScaleGestureDetector(context, this, minSpan);

        // Disable 'quick scale' (double-tap-hold for pinch) when targeting API level 19 or higher.
        // NOTE: This will result in the quick scale gesture not being recognized anymore.
        if (context.getApplicationInfo().targetSdkVersion > 18) {
            mScaleGestureDetector.setQuickScaleEnabled(false);
        }

        final float spanVelocityThresholdInches = 0.125f;
        final float spanVelocityThresholdPixels =
                (float) environment.getDpi() * spanVelocityThresholdInches;
        final long velocityTimeThresholdMillis = 100L;
        mSpanVelocityCalculator =
                new RateOfChangeCalculator(spanVelocityThresholdPixels, velocityTimeThresholdMillis);
    }

    public boolean processMotionEvent(final MotionEvent event) {
        if (MotionEvent.ACTION_UP == event.getActionMasked()) {
            allFingersUp = true;
        }
        if (mScaleGestureEndTime > 0) {
            // Checked before the event reaches the detector, so the ACTION_UP event itself sends
            // the stored velocity.
            if (allFingersUp) {

                mScaleGestureEndTime = 0;
                mInteraction.pinchEnd(mPinchVelocity);
            } else if (event.getEventTime() - mScaleGestureEndTime > TIME_UNTIL_PINCH_END) {
                mScaleGestureEndTime = 0;
                mInteraction.pinchEnd(0.0f);
            }

        }

        return mScaleGestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {

        final Point pinchCentre = new Point((int) detector.getFocusX(), (int) detector.getFocusY());

        mInitialSpan = detector.getCurrentSpan();
        // A deferred end still pending is closed with zero velocity before the new pinch starts.
        if (mScaleGestureEndTime > 0) {
            mInteraction.pinchEnd(0.0f);
        }
        mScaleGestureEndTime = 0;
        allFingersUp = false;
        // mInitialSpan divides every later scale factor, so the gesture is declined before
        // pinchBegin when the fingers are under one pixel apart.
        if (mInitialSpan < 1.0f) {
            return false;
        }

        mSpanVelocityCalculator.reset(mInitialSpan, detector.getEventTime());

        mInteraction.pinchBegin(pinchCentre);
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        pinchUpdate();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Velocity relative to the initial span: a span growing at 400 pixels per second from an
        // initial 200 gives 2.0 per second.
        mPinchVelocity = mSpanVelocityCalculator.getRateOfChange() / mInitialSpan;
        mScaleGestureEndTime = detector.getEventTime();
    }

    private void pinchUpdate() {
        final Point pinchCentre = new Point((int) mScaleGestureDetector.getFocusX(),
                (int) mScaleGestureDetector.getFocusY());
        final float currentSpan = mScaleGestureDetector.getCurrentSpan();
        mSpanVelocityCalculator.addValue(currentSpan, mScaleGestureDetector.getEventTime());

        // An initial span of 200 and a current span of 300 give a factor of 1.5; under 1 means
        // fingers moving together.
        final float scaleFactor = currentSpan / mInitialSpan;

        mInteraction.pinchUpdate(pinchCentre, scaleFactor);
    }

    /**
     * Replaces the ScaleGestureDetector in use.
     */
    void setScaleGestureDetector(final ScaleGestureDetector detector) {
        mScaleGestureDetector = detector;
    }
}
