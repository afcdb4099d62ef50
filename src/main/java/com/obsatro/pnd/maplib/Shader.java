/*
 * Wraps a single GLES 2.0 shader object built from a type and source text. compile creates and
 * compiles the object and throws ShaderException if either step fails. delete frees the object,
 * and fromResource loads source text from the class path.
 */
package com.obsatro.pnd.maplib;

import android.opengl.GLES20;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

class Shader {
    private static final String TAG = Shader.class.getSimpleName();

    static class ShaderException extends Exception {
        static final long serialVersionUID = 8942754758347568978L;

        public ShaderException(String msg) {
            super(msg);
        }
    }

    /**
     * -1 means no GL object is held.
     */
    private int mId = -1;
    private int mShaderType;
    private final String mSource;

    protected Shader(int theShaderType, String theShaderSource) {
        mShaderType = theShaderType;
        mSource = theShaderSource;
    }

    public void compile() throws ShaderException {
        // Create the shader object, then compile the source into it.
        mId = GLES20.glCreateShader(mShaderType);

        // glCreateShader returns 0 when it cannot create the object.
        if (mId == 0) {
            throw new ShaderException("Unable to create shader of type " + mShaderType);
        }

        GLES20.glShaderSource(mId, mSource);

        GLES20.glCompileShader(mId);

        // The info log is read before the status check so it can also be logged when compilation
        // fails.
        String log = GLES20.glGetShaderInfoLog(mId);
        if (!log.isEmpty()) {
            Log.w(TAG, "Shader info log: " + log);
        }

        int[] args = new int[1];
        GLES20.glGetShaderiv(mId, GLES20.GL_COMPILE_STATUS, args, 0);
        if (args[0] == 0) {
            Log.e(TAG, "Error while compiling the shader. " + log);
            // Frees the failed object and resets the id to -1 before throwing.
            delete();
            throw new ShaderException("Unable to compile shader: [" + mSource + "]");
        }
    }

    public void delete() {
        if (mId >= 0) {
            GLES20.glDeleteShader(mId);
            mId = -1;
        }
    }

    public int getId() {
        return mId;
    }

    @Override
    public String toString() {
        return mSource;
    }

    protected static String fromResource(String resourceName) {
        InputStream inputStream = null;

        try {
            inputStream = Shader.class.getClassLoader().getResourceAsStream(resourceName);
            // The \A delimiter matches only at the start of input, so the whole stream comes back
            // as one token; an empty stream yields an empty string.
            Scanner s = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
            return s.hasNext() ? s.next() : "";
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
