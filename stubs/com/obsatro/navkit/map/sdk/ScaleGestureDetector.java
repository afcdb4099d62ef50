// Stand-in for com.obsatro.navkit.map.sdk.ScaleGestureDetector of the TomTom NavKit map SDK: a two-finger scale detector with a minimum span.
package com.obsatro.navkit.map.sdk;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Detects scaling from the spread of the pointers on screen. A gesture starts once the span
 * reaches the minimum span and ends when fewer than two pointers remain.
 */
final class ScaleGestureDetector {

  /**
   * Told about the phases of a scale gesture.
   */
  interface OnScaleGestureListener {
    boolean onScaleBegin(ScaleGestureDetector detector);

    boolean onScale(ScaleGestureDetector detector);

    void onScaleEnd(ScaleGestureDetector detector);
  }

  private final OnScaleGestureListener mListener;
  private final int mMinSpan;
  private boolean mInProgress;
  private float mFocusX;
  private float mFocusY;
  private float mCurrentSpan;
  private long mEventTime;

  ScaleGestureDetector(final Context context, final OnScaleGestureListener listener, final int minSpan) {
    mListener = listener;
    mMinSpan = minSpan;
  }

  /**
   * Quick scale (double-tap and drag) is never detected here, so there is nothing to switch.
   */
  void setQuickScaleEnabled(final boolean enabled) {
    if (enabled) {
      throw new UnsupportedOperationException("Quick scale is not supported");
    }
  }

  boolean onTouchEvent(final MotionEvent event) {
    mEventTime = event.getEventTime();
    final int action = event.getActionMasked();
    final boolean pointerLeaving = action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP
        || action == MotionEvent.ACTION_CANCEL;
    final int skipIndex = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
    final int count = event.getPointerCount() - (skipIndex >= 0 ? 1 : 0);

    if (mInProgress && (count < 2 || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
      mInProgress = false;
      mListener.onScaleEnd(this);
    }
    if (pointerLeaving && count < 2) {
      return true;
    }
    if (count < 2) {
      return false;
    }

    // Focus is the mean of the pointers, the span twice their mean distance from it.
    float sumX = 0;
    float sumY = 0;
    for (int i = 0; i < event.getPointerCount(); i++) {
      if (i != skipIndex) {
        sumX += event.getX(i);
        sumY += event.getY(i);
      }
    }
    mFocusX = sumX / count;
    mFocusY = sumY / count;
    float deviation = 0;
    for (int i = 0; i < event.getPointerCount(); i++) {
      if (i != skipIndex) {
        deviation += (float) Math.hypot(event.getX(i) - mFocusX, event.getY(i) - mFocusY);
      }
    }
    mCurrentSpan = 2 * deviation / count;

    if (!mInProgress) {
      if (mCurrentSpan >= mMinSpan) {
        mInProgress = mListener.onScaleBegin(this);
      }
    } else if (action == MotionEvent.ACTION_MOVE) {
      mListener.onScale(this);
    }
    return true;
  }

  float getFocusX() {
    return mFocusX;
  }

  float getFocusY() {
    return mFocusY;
  }

  float getCurrentSpan() {
    return mCurrentSpan;
  }

  long getEventTime() {
    return mEventTime;
  }
}
