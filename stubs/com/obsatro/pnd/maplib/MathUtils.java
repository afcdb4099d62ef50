// Stand-in for com.obsatro.pnd.maplib.MathUtils of the TomTom MapLib SDK: geometry helpers on x,y pairs.
package com.obsatro.pnd.maplib;

/**
 * Clamping and 2D segment geometry; points are {x, y} arrays.
 */
final class MathUtils {
    private MathUtils() {
    }

    static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Whether segment a1-a2 and segment b1-b2 cross or touch.
     */
    static boolean intersects(double[] a1, double[] a2, double[] b1, double[] b2) {
        final double d1 = cross(b1, b2, a1);
        final double d2 = cross(b1, b2, a2);
        final double d3 = cross(a1, a2, b1);
        final double d4 = cross(a1, a2, b2);
        if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))) {
            return true;
        }
        return (d1 == 0 && onSegment(b1, b2, a1)) || (d2 == 0 && onSegment(b1, b2, a2))
                || (d3 == 0 && onSegment(a1, a2, b1)) || (d4 == 0 && onSegment(a1, a2, b2));
    }

    /**
     * Distance from point p to the closest point of segment a-b.
     */
    static double findDistanceToSegment(double[] p, double[] a, double[] b) {
        final double dx = b[0] - a[0];
        final double dy = b[1] - a[1];
        final double lengthSquared = dx * dx + dy * dy;
        double t = 0;
        if (lengthSquared > 0) {
            t = ((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / lengthSquared;
            t = Math.max(0, Math.min(1, t));
        }
        return Math.hypot(p[0] - (a[0] + t * dx), p[1] - (a[1] + t * dy));
    }

    /** Cross product of (b - a) and (c - a): its sign tells on which side of a-b point c lies. */
    private static double cross(double[] a, double[] b, double[] c) {
        return (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
    }

    private static boolean onSegment(double[] a, double[] b, double[] p) {
        return Math.min(a[0], b[0]) <= p[0] && p[0] <= Math.max(a[0], b[0])
                && Math.min(a[1], b[1]) <= p[1] && p[1] <= Math.max(a[1], b[1]);
    }
}
