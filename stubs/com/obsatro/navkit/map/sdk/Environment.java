// Stand-in for com.obsatro.navkit.map.sdk.Environment of the TomTom NavKit map SDK: the Android description of the device for the map.
package com.obsatro.navkit.map.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewConfiguration;

/**
 * Answers the map's questions about the device from an Android context.
 */
public class Environment extends com.obsatro.navkit.map.Environment {
  private final Context mContext;
  private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

  public Environment(final Context context) {
    super();
    mContext = context;
  }

  @Override
  public long getDpi() {
    return mContext.getResources().getDisplayMetrics().densityDpi;
  }

  /** The system touch slop, in pixels. */
  @Override
  public long getTouchTolerance() {
    return ViewConfiguration.get(mContext).getScaledTouchSlop();
  }

  /** Drops the callbacks still waiting to run on the main thread. */
  public void flushCallbacks() {
    mMainThreadHandler.removeCallbacksAndMessages(null);
  }
}
