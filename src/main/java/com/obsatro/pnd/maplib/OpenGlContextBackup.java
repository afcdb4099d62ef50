package com.obsatro.pnd.maplib;

import android.opengl.GLES20;

/**
 * Backup for the OpenGL state. OpenGlContextBackup backs up the "global" state of OpenGL and the
 * Attribute Arrays. Every call of backup() needs to be followed by a call of restore().
 */
class OpenGlContextBackup {

    private boolean mHasBeenBackedUp;
    /* Backup of OpenGL State. */
    private boolean mIsBlendEnabled;
    private int[] mBlendParams;
    private boolean mIsDepthTestEnabled;
    private int[] mDepthWriteMasks;
    private boolean mIsCullingEnabled;
    private int[] mTextureBinding2d;

    /* Backup of the Attribute Arrays. */
    private int[] mArrayBufferBinding;
    private int mContextCount;
    private int[][] mContextParams;


    /**
     * Takes one snapshot of the state of the GL context current on the calling thread. The
     * attribute count must be read first because attribArrayBackup sizes its table from it.
     */
    public void backup() {
        // count of Context Arrays.
        final int[] tempIntStorage = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_VERTEX_ATTRIBS,
                             tempIntStorage, 0);
        // One row per vertex attribute index 0 to count-1, and restore loops over the same count.
        mContextCount = tempIntStorage[0];

        globalStateBackup();
        attribArrayBackup();
        // Set only after both snapshots are complete. It is never cleared, so calling restore
        // again reapplies the same snapshot.
        mHasBeenBackedUp = true;
    }


    /**
     * Throws IllegalStateException if backup() has never run on this instance.
     */
    public void restore() {
        if (!mHasBeenBackedUp) {
            throw new IllegalStateException("Trying to restore "   +
                                            "an OpenGL context without backing it up first!");
        }

        globalStateRestore();
        attribBackupRestore();
    }

    private void globalStateBackup() {
        // Default: FALSE.
        mIsBlendEnabled = GLES20.glIsEnabled(GLES20.GL_BLEND);

        // Slots 0 and 1 hold the source and destination RGB factors, slots 2 and 3 the source and
        // destination alpha factors, in the order glBlendFuncSeparate takes them.
        mBlendParams = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_BLEND_SRC_RGB, mBlendParams, 0);
        GLES20.glGetIntegerv(GLES20.GL_BLEND_DST_RGB, mBlendParams, 1);
        GLES20.glGetIntegerv(GLES20.GL_BLEND_SRC_ALPHA, mBlendParams, 2);
        GLES20.glGetIntegerv(GLES20.GL_BLEND_DST_ALPHA, mBlendParams, 3);

        // Default: FALSE
        mIsDepthTestEnabled = GLES20.glIsEnabled(GLES20.GL_DEPTH_TEST);

        mDepthWriteMasks = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_DEPTH_WRITEMASK, mDepthWriteMasks, 0);

        // Default: FALSE
        mIsCullingEnabled = GLES20.glIsEnabled(GLES20.GL_CULL_FACE);
        mTextureBinding2d = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, mTextureBinding2d, 0);
    }


    /**
     * Each toggle is set back to the state recorded at backup time, in either direction.
     */
    private void globalStateRestore() {
        // Every toggle is changed back to its recorded value.
        if (!mIsBlendEnabled) {
            GLES20.glDisable(GLES20.GL_BLEND);
        } else {
            GLES20.glEnable(GLES20.GL_BLEND);
        }

        // Always reapplied. The RGB and alpha factors are restored separately.
        GLES20.glBlendFuncSeparate(mBlendParams[0], mBlendParams[1],
                                   mBlendParams[2], mBlendParams[3]);

        if (mIsDepthTestEnabled) {
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        } else {
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        }

        if (mDepthWriteMasks[0] != 0) {
            // Any non-zero mask is treated as enabled.
            GLES20.glDepthMask(true);
        } else {
            GLES20.glDepthMask(false);
        }

        if (mIsCullingEnabled) {
            GLES20.glEnable(GLES20.GL_CULL_FACE);
        } else {
            GLES20.glDisable(GLES20.GL_CULL_FACE);
        }

        // Rebinds the recorded texture name on whichever texture unit is active at restore time.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureBinding2d[0]);

        // The program is not part of the snapshot. Restore always leaves no program in use.
        GLES20.glUseProgram(0);
    }

    /**
     * Row layout per attribute: [0] buffer binding, [1] enabled flag, [2] component count, [3]
     * stride, [4] type, [5] normalized flag. Each query writes one int at the given offset.
     */
    private void attribArrayBackup() {
        mArrayBufferBinding = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING, mArrayBufferBinding, 0);
        // get the values from the array and save them
        mContextParams = new int[mContextCount][6];
        for (int i = 0; i < mContextCount; ++i) {

            //Binding: default: '0'
            GLES20.glGetVertexAttribiv(i,
                                       GLES20.GL_VERTEX_ATTRIB_ARRAY_BUFFER_BINDING,
                                       mContextParams[i], 0);
            //Enabled (Boolean): default: '0'
            GLES20.glGetVertexAttribiv(i,
                                       GLES20.GL_VERTEX_ATTRIB_ARRAY_ENABLED,
                                       mContextParams[i], 1);
            //ComponentCount: default: '4'.
            GLES20.glGetVertexAttribiv(i,
                                       GLES20.GL_VERTEX_ATTRIB_ARRAY_SIZE,
                                       mContextParams[i], 2);
            //Stride: default: '0'.
            GLES20.glGetVertexAttribiv(i,
                                       GLES20.GL_VERTEX_ATTRIB_ARRAY_STRIDE,
                                       mContextParams[i], 3);
            //Type: default: '0x1406' (GL_FLOAT).
            GLES20.glGetVertexAttribiv(i,
                                       GLES20.GL_VERTEX_ATTRIB_ARRAY_TYPE,
                                       mContextParams[i], 4);
            //Normalized: default '0' (boolean)
            GLES20.glGetVertexAttribiv(i,
                                       GLES20.GL_VERTEX_ATTRIB_ARRAY_NORMALIZED,
                                       mContextParams[i], 5);
        }
    }

    /**
     * The enabled flag is restored for every index. The pointer is reset only for attributes that
     * had a buffer bound, always with offset 0. GL_ARRAY_BUFFER is then rebound to the buffer
     * bound at backup time.
     */
    private void attribBackupRestore() {
        // restore the Arrays
        for (int i = 0; i < mContextCount; ++i) {
            if (mContextParams[i][1] == 0) { // if backuped Array is not Enable'd.
                GLES20.glDisableVertexAttribArray(i);
            } else {
                GLES20.glEnableVertexAttribArray(i);
            }
            // Binding 0 means no buffer object was attached, so there is nothing to point back to.
            if (mContextParams[i][0] != 0) {
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,  mContextParams[i][0]);
                // Restore the vertex attribute pointer.
                GLES20.glVertexAttribPointer(i, mContextParams[i][2], mContextParams[i][4],
                                             mContextParams[i][5]!=0, mContextParams[i][3], 0);
            }
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mArrayBufferBinding[0]);
    }

}
