/*
 * Wraps a GLES 2.0 shader program built from VertexShader and FragmentShader, caching the location
 * of each uniform and attribute it uses. create() must run before any setter or bind call, because
 * every later call sends values to the locations fetched there. The setters write uniforms, and GL
 * applies those to whichever program is currently in use. The bind and unbind pairs switch the
 * vertex and texture-coordinate attributes on and off around a draw. Every GL call is followed by
 * OpenGL.errorCheck().
 */
package com.obsatro.pnd.maplib;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

class DefaultShaderProgram extends ShaderProgram
{
    /**
     * Division binds after multiplication, so this is (2 * 32) / 8 = 8 bytes between consecutive
     * two-float vertices.
     */
    private static final int STRIDE = 2 * Float.SIZE / 8;    // Stride = (nr coords) * (size in bytes)
    private static final int COORDS_PER_VERTEX = 2;          // 2 dimensions of vertices

    private int mUniformUseColor;
    private int mUniformColor;
    private int mUniformPointSize;
    private int mUniformPolygonCenter;
    private int mUniformTexture;
    private int mUniformTextureSize;
    private int mUniformTextureAlpha;
    private int mUniformScaleTexture;
    private int mAttributeVertex;
    private int mAttributeTextureCoordinates;

    @Override
    public void create() throws Shader.ShaderException
    {
        super.create();

        // Shaders are attached before the lookups below, since the uniform and attribute names
        // come from their sources.
        attach(new VertexShader(), new FragmentShader());

        mUniformUseColor = getUniformLocation("u_use_color");
        mUniformColor = getUniformLocation("u_color");
        mUniformPointSize = getUniformLocation("u_point_size");

        mUniformPolygonCenter = getUniformLocation("u_center");

        mUniformTexture = getUniformLocation("s_texture");
        mUniformTextureSize = getUniformLocation("u_texture_size");
        mUniformTextureAlpha = getUniformLocation("u_texture_alpha");
        mUniformScaleTexture = getUniformLocation("u_scale_texture");

        mAttributeVertex = getAttribLocation("a_vertex");
        mAttributeTextureCoordinates = getAttribLocation("a_texture_coordinates");
    }

    @Override
    public void delete()
    {
        super.delete();

        // GL reports -1 for a missing location, and a glUniform call at location -1 is silently
        // ignored.
        mUniformUseColor = -1;
        mUniformColor = -1;
        mUniformPointSize = -1;
        mUniformPolygonCenter = -1;
        mUniformTexture = -1;
        mUniformTextureSize = -1;
        mUniformTextureAlpha = -1;
        mUniformScaleTexture = -1;
        mAttributeVertex = -1;
        mAttributeTextureCoordinates = -1;
    }

    public void enableColor(boolean enable)
    {
        GLES20.glUniform1i(mUniformUseColor, enable ? 1 : 0);
        OpenGL.errorCheck();
    }

    public void enableTexture(boolean active)
    {
        // Passing false does nothing, so any earlier texture unit and sampler setting stays in
        // effect.
        if (active)
        {
            // Unit 0 is made active and the s_texture sampler is pointed at unit 0. The
            // glBindTexture call in setTexture therefore lands on the unit the shader samples, so
            // call this first.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            OpenGL.errorCheck();
            GLES20.glUniform1i(mUniformTexture, 0);
            OpenGL.errorCheck();
        }
    }

    public void enableTextureScaling(boolean autoScale)
    {
        GLES20.glUniform1i(mUniformScaleTexture, (autoScale == true) ? 1 : 0);
        OpenGL.errorCheck();
    }

    public void setCenterPoint(GeoPoint center)
    {
        // Longitude is passed as the x component and latitude as y, both narrowed to float.
        GLES20.glUniform2f(mUniformPolygonCenter, (float) center.getLongitude(), (float) center.getLatitude());
        OpenGL.errorCheck();
    }

    public void setTexture(TextureRichfield texture)
    {
        // Bind the texture to the active texture unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getId());
        OpenGL.errorCheck();
        GLES20.glUniform2f(mUniformTextureSize, texture.getWidth(), texture.getHeight());
        OpenGL.errorCheck();
        GLES20.glUniform1f(mUniformTextureAlpha, texture.getAlpha());
        OpenGL.errorCheck();
    }

    public void setColor(float[] color)
    {
        // Reads exactly one vec4, so color must hold at least four floats starting at index 0.
        GLES20.glUniform4fv(mUniformColor, 1, color, 0);
        OpenGL.errorCheck();
    }

    public void setLineWidth(float lineWidth)
    {
        // The same value goes both to the shader's u_point_size and to the fixed GL line width.
        GLES20.glUniform1f(mUniformPointSize, lineWidth);
        OpenGL.errorCheck();

        GLES20.glLineWidth(lineWidth);
        OpenGL.errorCheck();
    }

    public void bindTextureBuffer(FloatBuffer buffer)
    {
        // Enable the vertex attribute data.
        GLES20.glEnableVertexAttribArray(mAttributeTextureCoordinates);
        OpenGL.errorCheck();

        // Texture coordinates come from client memory, two floats per vertex at an 8-byte stride,
        // starting at the buffer's current position.
        GLES20.glVertexAttribPointer(mAttributeTextureCoordinates, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, STRIDE, buffer);
        OpenGL.errorCheck();
    }

    public void unbindTextureBuffer()
    {
        GLES20.glDisableVertexAttribArray(mAttributeTextureCoordinates);
        OpenGL.errorCheck();
    }

    public void bindVertices(VertexBuffer vertexBuffer)
    {
        // Enable the vertex attribute data.
        GLES20.glEnableVertexAttribArray(mAttributeVertex);
        OpenGL.errorCheck();

        // Bind the buffer pointing to OpenGL data.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer.getBufferId());
        OpenGL.errorCheck();

        // Warning: Stride value is the distance in BYTES between two vertices and not the number of values between them!
        GLES20.glVertexAttribPointer(mAttributeVertex, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, STRIDE, 0);
        OpenGL.errorCheck();
    }

    public void unbindVertices()
    {
        GLES20.glDisableVertexAttribArray(mAttributeVertex);
        OpenGL.errorCheck();

        // Binding 0 returns GL to client-memory mode, so later glVertexAttribPointer calls that
        // pass a Buffer read that memory.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        OpenGL.errorCheck();
    }
}
