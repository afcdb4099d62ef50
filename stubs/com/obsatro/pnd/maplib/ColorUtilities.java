// Stand-in for com.obsatro.pnd.maplib.ColorUtilities of the TomTom MapLib SDK: ARGB int and RGBA float conversion.
package com.obsatro.pnd.maplib;

import android.graphics.Color;

/**
 * Converts Android colour ints to {red, green, blue, alpha} floats from 0 to 1 and back.
 */
final class ColorUtilities {
    private static final float COMPONENT_MAX = 255f;

    private ColorUtilities() {
    }

    static float[] colorToRGBA(int color) {
        return new float[] {
                Color.red(color) / COMPONENT_MAX,
                Color.green(color) / COMPONENT_MAX,
                Color.blue(color) / COMPONENT_MAX,
                Color.alpha(color) / COMPONENT_MAX};
    }

    static int colorFromRGBA(float[] rgba) {
        return Color.argb(Math.round(rgba[3] * COMPONENT_MAX), Math.round(rgba[0] * COMPONENT_MAX),
                Math.round(rgba[1] * COMPONENT_MAX), Math.round(rgba[2] * COMPONENT_MAX));
    }
}
