/*
 * Compiles a vertex and a fragment shader from GLSL text and links them into one GLES 2.0 program,
 * whose handle the getters expose. The text is either passed in directly or read line by line from
 * two raw resources. The constructor does all the GL work, so it must run on a thread that has a
 * current GL context. A compile or link failure is logged and leaves the program handle at 0
 * rather than throwing. After construction, callers look up attribute and uniform handles by name,
 * and a subclass can override the pre-link hook, which runs while the constructor is still
 * executing.
 */
package com.fenvetro.vrplayer.common.utils.media.opengl;

import android.content.Context;
import android.opengl.GLES20;

import com.fenvetro.vrplayer.common.logging.LoggingService;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Wraps OpenGl shader programs
 *
 */
@SuppressWarnings("unused")
public class Shader {

  private static final LoggingService LOGGER = LoggingService.getLogger("Shader");

  /**
   * Throws for the first pending error flag; each glGetError call returns and clears one.
   */
  public static void checkGlError(String op) {
    int error;
    while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
      throw new RuntimeException(op + ": glError " + error);
    }
  }

  private String mVertexString;
  private String mFragmentString;

  /**
   * Linked program handle; it stays or is reset to 0 after any shader compile failure or link
   * failure.
   */
  private int mProgram;

  private int mVertexShader;

  /**
   * Handle of the compiled fragment shader.
   */
  private int mPixelShader;

  public Shader() {
  }

  /**
   * An exception in either read is logged, and compilation still goes ahead with whatever text was
   * gathered, for example an empty fragment string if only the second resource failed.
   */
  public Shader(int vID, int fID, Context context) {
    StringBuffer vs = new StringBuffer();
    StringBuffer fs = new StringBuffer();
    try {
      InputStream input = context.getResources().openRawResource(vID);
      BufferedReader reader = new BufferedReader(new InputStreamReader(input));
      String line = reader.readLine();
      while (line != null) {
        vs.append(line + "\n");
        line = reader.readLine();
      }
      reader.close();
      // Drops the newline added after the last line, so lines "a" and "b" give "a\nb"; on an empty
      // resource the buffer is empty, this throws, and control lands in the catch.
      vs.deleteCharAt(vs.length() - 1);
      input = context.getResources().openRawResource(fID);
      reader = new BufferedReader(new InputStreamReader(input));
      line = reader.readLine();
      while (line != null) {
        fs.append(line + "\n");
        line = reader.readLine();
      }
      reader.close();
      fs.deleteCharAt(fs.length() - 1);
    } catch (Exception e) {
      LOGGER.logError(e);
    }
    mVertexString = vs.toString();
    mFragmentString = fs.toString();
    createProgram();
  }

  public Shader(String vertexS, String fragmentS) {
    mVertexString = vertexS;
    mFragmentString = fragmentS;
    createProgram();
  }

  /**
   * Called after both shaders are attached and before linking, which is when glBindAttribLocation
   * bindings take effect; because it runs from the constructor, an override sees subclass fields
   * still at their defaults.
   */
  public void beforeLinkShader() {
  }

  public void bindAttributeLocation(int loc, String varName) {
    GLES20.glBindAttribLocation(getProgram(), loc, varName);
    checkGlError("glBindAttribLocation " + varName);
  }

  /**
   * Each stage returns early on a zero handle, leaving the later handles at 0; a link failure
   * deletes the program and resets its handle to 0.
   */
  private boolean createProgram() {
    mVertexShader = loadShader(
            GLES20.GL_VERTEX_SHADER, mVertexString);
    if (mVertexShader == 0) {
      return false;
    }
    mPixelShader = loadShader(
            GLES20.GL_FRAGMENT_SHADER, mFragmentString);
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
      GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, linkStatus, 0);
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

  public int initAttributeHandle(String varName) {
    int handle = GLES20.glGetAttribLocation(getProgram(), varName);
    checkGlError("glGetAttribLocation " + varName);
    // -1 means the name is not an active attribute of the linked program, for example one the GLSL
    // compiler dropped as unused.
    if (handle == -1) {
      throw new RuntimeException("Could not get attrib location for " + varName);
    }
    return handle;
  }

  public int initUniformHandle(String varName) {
    int handle = GLES20.glGetUniformLocation(getProgram(), varName);
    checkGlError("glGetUniformLocation " + varName);
    if (handle == -1) {
      throw new RuntimeException("Could not get uniform location for " + varName);
    }
    return handle;
  }

  /**
   * Returns a compiled shader handle, or 0 when creation or compilation fails; a failed shader is
   * deleted after its info log is written.
   */
  private int loadShader(int shaderType, String source) {
    int shader = GLES20.glCreateShader(shaderType);
    if (shader != 0) {
      GLES20.glShaderSource(shader, source);
      GLES20.glCompileShader(shader);
      int[] compiled = new int[1];
      GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
      if (compiled[0] == 0) {
        LOGGER.logWarning("Could not compile shader " + shaderType + ":");
        LOGGER.logWarning(GLES20.glGetShaderInfoLog(shader));
        GLES20.glDeleteShader(shader);
        shader = 0;
      }
    }
    return shader;
  }
}
