// Stand-in for com.obsatro.pnd.maplib.MichiEnvironment of the TomTom MapLib SDK: the NavKit map environment from an Android context.
package com.obsatro.pnd.maplib;

import android.content.Context;
import android.view.ViewConfiguration;

/**
 * Tells the NavKit map the screen density and touch tolerance of the device.
 */
class MichiEnvironment extends com.obsatro.navkit.map.Environment {
    private final Context mContext;

    MichiEnvironment(Context context) {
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
}
