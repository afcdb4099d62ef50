// Stand-in for the enum com.obsatro.pnd.maplib.PrimitiveType of the TomTom MapLib SDK.
package com.obsatro.pnd.maplib;

import android.opengl.GLES20;

/**
 * How the vertices of a buffer are joined, with the matching GL draw mode.
 */
enum PrimitiveType {
    TRIANGLES(GLES20.GL_TRIANGLES),
    LINES(GLES20.GL_LINES),
    LINE_LOOP(GLES20.GL_LINE_LOOP),
    POINTS(GLES20.GL_POINTS);

    final int glMode;

    PrimitiveType(int glMode) {
        this.glMode = glMode;
    }
}
