/*
 * Compiles a vertex and a fragment GLSL source, from raw resources or strings, into a linked
 * GLES20 program, then looks up its attribute and uniform locations. Both source-taking
 * constructors store the text in the two string fields and call createProgram. createProgram
 * compiles each stage with loadShader, attaches both, runs the beforeLinkShader hook and links.
 * The program handle stays 0 when a stage or the link fails. Every GLES20 call here needs a
 * current GL context on the calling thread.
 */
package com.obnebex.common.utils.media.opengl;

import android.content.Context;
import android.opengl.GLES20;

import com.obnebex.common.logging.LoggingService;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Shader {
	private static final LoggingService LOGGER = LoggingService
			.getLogger("Shader");
	private int mVertexShader;
	private int mPixelShader;
	private int mProgram;
	private String mVertexString;
	private String mFragmentString;

	/**
	 * glGetError reports and clears one flag per call; the first pending error is thrown.
	 */
	public static void checkGlError(final String op) {
		int error;
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			throw new RuntimeException(op + ": glError " + error);
		}
	}

	/**
	 * Builds no program; getProgram returns 0.
	 */
	public Shader() {

	}

	public Shader(final int vID, final int fID, final Context context) {
		StringBuffer vs = new StringBuffer();
		StringBuffer fs = new StringBuffer();
		try {
			InputStream inputStream = context.getResources().openRawResource(
					vID);
			BufferedReader in = new BufferedReader(new InputStreamReader(
					inputStream));
			String read = in.readLine();
			while (read != null) {
				vs.append(read + "\n");
				read = in.readLine();
			}
			in.close();
			// Drops the newline appended after the last line; an empty resource makes this throw,
			// and the catch below logs it, leaving the sources as read so far.
			vs.deleteCharAt(vs.length() - 1);
			inputStream = context.getResources().openRawResource(fID);
			in = new BufferedReader(new InputStreamReader(inputStream));
			read = in.readLine();
			while (read != null) {
				fs.append(read + "\n");
				read = in.readLine();
			}
			in.close();
			fs.deleteCharAt(fs.length() - 1);
		} catch (Exception e) {
			LOGGER.logError(e);
		}
		mVertexString = vs.toString();
		mFragmentString = fs.toString();
		createProgram();
	}

	public Shader(final String vertexS, final String fragmentS) {
		mVertexString = vertexS;
		mFragmentString = fragmentS;
		createProgram();
	}

	/**
	 * Runs after both shaders are attached and before linking, so an override can call
	 * bindAttributeLocation, whose bindings take effect at link time; note that it runs from
	 * inside the constructor.
	 */
	public void beforeLinkShader() {

	}

	public void bindAttributeLocation(final int attribute, final String name) {
		GLES20.glBindAttribLocation(getProgram(), attribute, name);
		checkGlError("glBindAttribLocation " + name);
	}

	/**
	 * Returns false when either stage fails to compile or the link fails; a failed link deletes
	 * the program and resets the handle to 0.
	 */
	private boolean createProgram() {
		mVertexShader = loadShader(GLES20.GL_VERTEX_SHADER, mVertexString);
		if (mVertexShader == 0) {
			return false;
		}
		mPixelShader = loadShader(GLES20.GL_FRAGMENT_SHADER, mFragmentString);
		if (mPixelShader == 0) {
			return false;
		}
		mProgram = GLES20.glCreateProgram();
		if (mProgram != 0) {
			GLES20.glAttachShader(mProgram, mVertexShader);
			checkGlError("glAttachShader");
			GLES20.glAttachShader(mProgram, mPixelShader);
			checkGlError("glAttachShader");
			beforeLinkShader();
			GLES20.glLinkProgram(mProgram);
			int[] linkStatus = new int[1];
			GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, linkStatus,
					0);
			if (linkStatus[0] != GLES20.GL_TRUE) {
				LOGGER.logWarning("Could not link _program: ");
				LOGGER.logWarning(GLES20.glGetProgramInfoLog(mProgram));
				GLES20.glDeleteProgram(mProgram);
				mProgram = 0;
				return false;
			}
		} else {
			LOGGER.logWarning("Could not create program");
		}
		return true;
	}

	public int getProgram() {
		return mProgram;
	}

	/**
	 * Throws when the name is not an active attribute of the linked program, which
	 * glGetAttribLocation reports as -1.
	 */
	public int initAttributeHandle(final String name) {
		int result = GLES20.glGetAttribLocation(getProgram(), name);
		checkGlError("glGetAttribLocation " + name);
		if (result == -1) {
			throw new RuntimeException("Could not get attrib location for "
					+ name);
		}
		return result;
	}

	public int initUniformHandle(final String name) {
		int result = GLES20.glGetUniformLocation(getProgram(), name);
		checkGlError("glGetUniformLocation " + name);
		if (result == -1) {
			throw new RuntimeException("Could not get uniform location for "
					+ name);
		}
		return result;
	}

	/**
	 * Returns the shader handle, or 0 when creation or compilation fails; a failed shader is
	 * deleted after its info log is written.
	 */
	private int loadShader(final int shaderType, final String source) {
		int shader = GLES20.glCreateShader(shaderType);
		if (shader != 0) {
			GLES20.glShaderSource(shader, source);
			GLES20.glCompileShader(shader);
			int[] compiled = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
			if (compiled[0] == 0) {
				LOGGER.logWarning("Could not compile shader " + shaderType
						+ ":");
				LOGGER.logWarning(GLES20.glGetShaderInfoLog(shader));
				GLES20.glDeleteShader(shader);
				shader = 0;
			}
		}
		return shader;
	}
}
