/*
 * Uploads a buffer of packed x,y floats into a GL array buffer for static drawing and keeps its ID
 * and vertex count. The buffer is unbound again after the upload. delete frees it and marks the ID
 * -1.
 */
package com.obsatro.pnd.maplib;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

final class VertexBuffer {
    private static final int FLOAT_SIZE_BYTES = 4;
    private int mBufferId;
    private final int mCount;

    public VertexBuffer(FloatBuffer aData) {
        int[] ids = new int[1];
        GLES20.glGenBuffers(1, ids, 0);
        if (ids[0] == 0) {
            throw new RuntimeException("Error creating VertexBuffer ID");
        }
        mBufferId = ids[0];
        // Two floats per vertex: a limit of 12 gives 6 vertices.
        mCount = aData.limit() >> 1;
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mBufferId);
        OpenGL.errorCheck();
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
                            aData.limit() * FLOAT_SIZE_BYTES,
                            aData,
                            GLES20.GL_STATIC_DRAW);
        OpenGL.errorCheck();
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    public int getBufferId() {
        return mBufferId;
    }

    public int getVertexCount() {
        return mCount;
    }

    public void delete() {
        // The guard makes a second delete do nothing, since the ID is then -1.
        if (mBufferId > 0) {
            GLES20.glDeleteBuffers(1, new int[]{ mBufferId }, 0);
            OpenGL.errorCheck();
            mBufferId = -1;
        }
    }

    public boolean isValid() {
    	return GLES20.glIsBuffer(mBufferId);
    }
}
