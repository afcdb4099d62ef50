// Stand-in for com.obsatro.pnd.maplib.VertexShader of the TomTom MapLib SDK; the SDK's shader file is not available, so the source here only declares what DefaultShaderProgram binds.
package com.obsatro.pnd.maplib;

import android.opengl.GLES20;

/**
 * The vertex shader of DefaultShaderProgram: vertices are x,y pairs relative to u_center.
 */
class VertexShader extends Shader {
    private static final String SOURCE =
            "attribute vec2 a_vertex;\n"
            + "attribute vec2 a_texture_coordinates;\n"
            + "uniform vec2 u_center;\n"
            + "uniform float u_point_size;\n"
            + "varying vec2 v_texture_coordinates;\n"
            + "void main() {\n"
            + "  gl_Position = vec4(a_vertex - u_center, 0.0, 1.0);\n"
            + "  gl_PointSize = u_point_size;\n"
            + "  v_texture_coordinates = a_texture_coordinates;\n"
            + "}\n";

    VertexShader() {
        super(GLES20.GL_VERTEX_SHADER, SOURCE);
    }
}
