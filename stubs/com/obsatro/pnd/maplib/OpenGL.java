// Stand-in for com.obsatro.pnd.maplib.OpenGL of the TomTom MapLib SDK: GL error checking.
package com.obsatro.pnd.maplib;

import android.opengl.GLES20;
import android.opengl.GLU;

/**
 * OpenGL helpers.
 */
final class OpenGL {
    private OpenGL() {
    }

    /**
     * Throws when the GL error flag is set.
     */
    static void errorCheck() {
        final int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new IllegalStateException("OpenGL error " + error + ": " + GLU.gluErrorString(error));
        }
    }
}
