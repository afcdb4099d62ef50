// Stand-in for com.obsatro.navkit.map.sdk.MapGestureDetector of the TomTom NavKit map SDK: turns touch events into map Interaction calls.
package com.obsatro.navkit.map.sdk;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.obsatro.navkit.map.Interaction;
import com.obsatro.navkit.map.Point;

/**
 * Combines the pan and pinch detectors with tap and long-press detection.
 */
final class MapGestureDetector {
  private final Interaction mInteraction;
  private final PanGestureDetector mPanGestureDetector;
  private final PinchGestureDetector mPinchGestureDetector;
  private final GestureDetector mTapDetector;
  private boolean mLongPressActive;

  MapGestureDetector(final Context context, final com.obsatro.navkit.map.Environment environment, final Interaction interaction) {
    mInteraction = interaction;
    mPanGestureDetector = new PanGestureDetector(context, environment, interaction);
    mPinchGestureDetector = new PinchGestureDetector(context, environment, interaction);
    mTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onSingleTapConfirmed(final MotionEvent e) {
        mInteraction.tap(new Point((int) e.getX(), (int) e.getY()));
        return true;
      }

      @Override
      public void onLongPress(final MotionEvent e) {
        mLongPressActive = true;
        mInteraction.longPress(new Point((int) e.getX(), (int) e.getY()));
      }
    });
  }

  /**
   * A long press is released on the ACTION_UP that ends it.
   */
  boolean processMotionEvent(final MotionEvent event) {
    boolean handled = mTapDetector.onTouchEvent(event);
    if (mLongPressActive && event.getActionMasked() == MotionEvent.ACTION_UP) {
      mLongPressActive = false;
      mInteraction.longPressRelease(new Point((int) event.getX(), (int) event.getY()));
      return true;
    }
    handled |= mPinchGestureDetector.processMotionEvent(event);
    handled |= mPanGestureDetector.processMotionEvent(event);
    return handled;
  }
}
