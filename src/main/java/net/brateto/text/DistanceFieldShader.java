/*
 * Compiles the GLSL pair for distance-field text. The vertex stage passes position, texture
 * coordinate and color through. The fragment stage keeps the vertex color's rgb and scales its
 * alpha by smoothstep of the texture alpha between u_lower and u_upper.
 */
package net.brateto.text;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;

final class DistanceFieldShader extends ShaderProgram
{
	public DistanceFieldShader()
	{
		super(
		"uniform mat4 u_projTrans;\n" +
		"attribute vec4 a_position;\n" +
		"attribute vec2 a_texCoord0;\n" +
		"attribute vec4 a_color;\n" +
		"varying vec4 v_color;\n" +
		"varying vec2 v_texCoord;\n" +
		"void main() {\n" +
		"\tgl_Position = u_projTrans * a_position;\n" +
		"\tv_texCoord = a_texCoord0;\n" +
		"\tv_color = a_color;\n" +
		"}\n",
		"#ifdef GL_ES\n" +
		"#define LOWP lowp\n" +
		"precision mediump float;\n" +
		"#else\n" +
		"#define LOWP\n" +
		"#endif\n" +
		"uniform sampler2D u_texture;\n" +
		"uniform float u_lower;\n" +
		"uniform float u_upper;\n" +
		"varying LOWP vec4 v_color;\n" +
		"varying vec2 v_texCoord;\n" +
		"void main() {\n" +
		"  float distance = texture2D(u_texture, v_texCoord).a;\n" +
		"\tfloat alpha = smoothstep(u_lower, u_upper, distance);\n" +
		"\tgl_FragColor = vec4(v_color.rgb, alpha*v_color.a);\n" +
		"}\n");
		// ShaderProgram reports compile errors through isCompiled instead of throwing, so the
		// driver log is raised here.
		if (!isCompiled())
		{
			throw new RuntimeException("Shader compilation failed:\n" + getLog());
		}
	}
}
