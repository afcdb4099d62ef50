package com.obsatro.navkit.map.sdk;

import android.os.SystemClock;
import android.util.Log;

/**
 * Rate of change calculator.
 * <p>
 * {@link RateOfChangeCalculator#addValue(float)} should be called whenever
 * a new value of the observed property is available.
 * <p>
 * If the time between the new value and the previous value is long enough,
 * or if the difference between the new value and the previous value is big enough,
 * the rate of change is calculated and the internal state updated.
 * <p>
 * Otherwise the new value is disregarded.
 *
 */
final class RateOfChangeCalculator {
    private static final String TAG = "RateOfChangeCalculator";

    private float mRate = 0.0f;
    private float mLastValue;
    private long mLastTimeMillis;
    /**
     * A value is taken if more than mTimeThresholdMillis elapsed, or if within that time it
     * changed by more than mValueThreshold.
     */
    private final float mValueThreshold;
    private final long mTimeThresholdMillis;

    /**
     * Construct a calculator.
     * <p>
     * A change of rate can only occur
     * when the time between the new value and the previous value exceeds a certain time interval,
     * or when the difference between the new value and the previous value exceeds a certain value.
     *
     * @param valueThreshold The new value must exhibit a difference with the previous value
     *                       of more than this much for the change calculated from it
     *                       to alter the internal state.
     * @param timeThreshold  The new value must exhibit an elapsed time (in milliseconds)
     *                       of more than this much for the change calculated from it
     *                       to alter the internal state.
     */
    public RateOfChangeCalculator(final float valueThreshold, final long timeThreshold) {
        mValueThreshold = valueThreshold;
        mTimeThresholdMillis = timeThreshold;

        reset();
    }

    /**
     * Reset the internal state.
     */
    public void reset() {
        reset(0.0f);
    }

    /**
     * Reset the internal state to a specific value.
     *
     * @param value The value to set the internal state to.
     */
    public void reset(final float value) {
        // Untimed calls stamp with uptimeMillis, the same base as MotionEvent event times.
        final long currentTimeMillis = SystemClock.uptimeMillis();
        reset(value, currentTimeMillis);
    }

    /**
     * Reset the internal state to a specific value and time.
     *
     * @param value      The value to set the internal state to.
     * @param timeMillis The timestamp to set the internal state time to.
     */
    public void reset(final float value, final long timeMillis) {
        mRate = 0.0f;
        mLastValue = value;
        mLastTimeMillis = timeMillis;
    }

    /**
     * Add a value and update the rate.
     *
     * @param value The new value.
     */
    public void addValue(final float value) {
        final long currentTimeMillis = SystemClock.uptimeMillis();
        addValue(value, currentTimeMillis);
    }

    /**
     * Add a value and update the rate.
     *
     * @param value      The new value.
     * @param timeMillis The timestamp for the new value.
     */
    public void addValue(final float value, final long timeMillis) {
        final long elapsedTimeMillis = timeMillis - mLastTimeMillis;

        if (elapsedTimeMillis < 0) {
            // The clock appears to be non-monotonic.
            // Let's start again with the new values.
            Log.w(TAG,
                    "Time for the new value ("
                            + timeMillis
                            + ") is less than the time for the previous value ("
                            + mLastTimeMillis
                            + "). Clock is not monotonic. Resetting calculations.");
            reset(value, timeMillis);
        } else if (elapsedTimeMillis > mTimeThresholdMillis) {
            // Full recompute once the interval exceeds the threshold: 30 units over 150 ms gives
            // 30 × 1000 / 150 = 200 per second.
            mRate = (value - mLastValue) * 1000.0f / elapsedTimeMillis;
            mLastValue = value;
            mLastTimeMillis = timeMillis;
        } else if (0 == elapsedTimeMillis) {
            // The two timestamps are identical --
            // almost certainly one value is really early and the other very late
            // (or rounding errors are making it look that way).
            // Hopefully the next one isn't.
            mLastValue = value;
        } else {
            final float valueDifference = Math.abs(value - mLastValue);
            // Smaller changes within the interval are dropped and keep the old value and time, so
            // the gap keeps growing.
            if (valueDifference > mValueThreshold) {
                final float elapsedTime = (float) elapsedTimeMillis;
                // Between 0 and 1, since elapsed time is at most the threshold in this branch.
                final float timeRatio = elapsedTime / (float) mTimeThresholdMillis;
                // Example: 50 ms at a 100 ms threshold gives ratio 0.5. A 40 unit change gives 800
                // per second, so with a previous rate of 200 the new rate is 0.5 × 800 + 0.5 × 200
                // = 500.
                final float estimatedRate = (value - mLastValue) * 1000.0f / elapsedTime;

                // Use a weighted average
                // (based on how large a portion of the reference time difference
                // these values cover) so we slowly update the rate,
                // otherwise the values can "jump".
                mRate = (timeRatio * estimatedRate) + ((1.0f - timeRatio) * mRate);
                mLastValue = value;
                mLastTimeMillis = timeMillis;
            }
        }
    }

    /**
     * Get the current rate of change in units (per second).
     *
     * @return The current rate of change.
     */
    public float getRateOfChange() {
        // Keeps its value until the next accepted sample or reset; it does not decay with time.
        return mRate;
    }
}
