/*
 * Builds a GLES 2.0 program: create must run first to obtain the program id, then attach compiles,
 * attaches and links the given shaders. A link failure is logged rather than thrown and leaves
 * getId() at -1.
 */
package com.obsatro.pnd.maplib;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Lets you combine shaders into a shader program.
 *
 */
abstract class ShaderProgram {
    private static final String TAG = ShaderProgram.class.getSimpleName();

    private int mId = -1;

    public void create() throws Shader.ShaderException {
        mId = GLES20.glCreateProgram();
        OpenGL.errorCheck();
    }

    public void attach(final Shader... shaders) throws Shader.ShaderException {
        for (Shader s : shaders) {
            // Deleting first discards any GL object from an earlier compile, so the same Shader
            // can be attached again.
            s.delete();
            s.compile();
            GLES20.glAttachShader(mId, s.getId());
            OpenGL.errorCheck();
        }

        GLES20.glLinkProgram(mId);
        OpenGL.errorCheck();

        // success or error, shaders are now no longer needed since they are embedded in the
        // program. It wont be of any use to us anymore.
        int[] args = new int[1];
        GLES20.glGetProgramiv(mId, GLES20.GL_LINK_STATUS, args, 0);

        if (args[0] == 0) {
            Log.e(TAG, "Error while linking the shader program");
            String log = GLES20.glGetProgramInfoLog(mId);
            Log.e(TAG, "Program info log: " + log);
            GLES20.glDeleteProgram(mId);
            mId = -1;
            OpenGL.errorCheck();
        }

        for (Shader s : shaders) {
            s.delete();
        }
    }

    public void delete() {
        // glIsProgram is false for -1 or an already deleted id, so repeated calls do nothing.
        if (GLES20.glIsProgram(mId)) {
            GLES20.glDeleteProgram(mId);
            OpenGL.errorCheck();
            mId = -1;
        }
    }

    public int getId() {
        return mId;
    }

    public int getUniformLocation(final String name) {
        // GL returns -1 when the name is not an active uniform in the linked program.
        return GLES20.glGetUniformLocation(mId, name);
    }

    public int getAttribLocation(final String name) {
        return GLES20.glGetAttribLocation(mId, name);
    }
}
