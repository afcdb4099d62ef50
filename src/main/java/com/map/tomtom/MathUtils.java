package com.map.tomtom;

/**
 * Utility class with math-related functions and computations.
 */
public class MathUtils {

    /**
     * Clamps a given value to a given [min, max] range, so the return value is >= min, and <= max.
     *
     * @param value The value.
     * @param min The inclusive minimum.
     * @param max The inclusive maximum.
     * @return The clamped value.
     */
    static long clamp(long value, long min, long max) {
        // min == max is allowed and always returns min. Example: clamp(15, 0, 10) is 10, and
        // clamp(-3, 0, 10) is 0.
        if (min > max) {
            throw new IllegalArgumentException("Minimum: " + min + " is greater than maximum: " + max);
        }
        return Math.min(Math.max(value, min), max);
    }
}
