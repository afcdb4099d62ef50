// Stand-in for com.obsatro.pnd.maplib.FragmentShader of the TomTom MapLib SDK; the SDK's shader file is not available, so the source here only declares what DefaultShaderProgram binds.
package com.obsatro.pnd.maplib;

import android.opengl.GLES20;

/**
 * The fragment shader of DefaultShaderProgram: a plain colour, or the texture faded by its alpha.
 */
class FragmentShader extends Shader {
    private static final String SOURCE =
            "precision mediump float;\n"
            + "uniform bool u_use_color;\n"
            + "uniform vec4 u_color;\n"
            + "uniform sampler2D s_texture;\n"
            + "uniform vec2 u_texture_size;\n"
            + "uniform float u_texture_alpha;\n"
            + "uniform bool u_scale_texture;\n"
            + "varying vec2 v_texture_coordinates;\n"
            + "void main() {\n"
            + "  if (u_use_color) {\n"
            + "    gl_FragColor = u_color;\n"
            + "  } else {\n"
            + "    vec2 uv = u_scale_texture ? v_texture_coordinates : v_texture_coordinates / u_texture_size;\n"
            + "    vec4 texel = texture2D(s_texture, uv);\n"
            + "    gl_FragColor = vec4(texel.rgb, texel.a * u_texture_alpha);\n"
            + "  }\n"
            + "}\n";

    FragmentShader() {
        super(GLES20.GL_FRAGMENT_SHADER, SOURCE);
    }
}
