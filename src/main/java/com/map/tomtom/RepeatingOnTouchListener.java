package com.map.tomtom;

import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * Callback which repeats an actions several times per second while a user is holding a button pressed
 * (i.e. while OnTouch(Down) occurs without appropriate OnTouch(Up) event happening).
 */
abstract class RepeatingOnTouchListener implements View.OnTouchListener, Runnable {

    private final static int REPEAT_INTERVAL_MILLIS = 100;

    /**
     * Bound to the looper of the thread that creates the listener.
     */
    private final Handler mHandler = new Handler();

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // ACTION_DOWN runs the step at once, and UP or CANCEL drops pending repeats. Other actions
        // are ignored, and returning false leaves the event unconsumed.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                run();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mHandler.removeCallbacks(this);
                break;
        }
        return false;
    }

    @Override
    public void run() {
        repeatStep();
        // The next run is scheduled 100 ms after this step ends, so the step's own duration adds
        // to each period.
        mHandler.postAtTime(this, SystemClock.uptimeMillis() + REPEAT_INTERVAL_MILLIS);
    }

    protected abstract void repeatStep();
}
