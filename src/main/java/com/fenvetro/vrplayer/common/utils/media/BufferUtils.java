package com.fenvetro.vrplayer.common.utils.media;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Static functions for assisting in managing buffers.
 *
 */
public class BufferUtils {

  /**
   * Creates a new FloatBuffer wrapping the elements of an array.
   * @param floats the array to wrap into a new buffer
   * @return The buffer.
   */
  public static FloatBuffer wrapDirect(float[] floats) {
    // Size in bytes is 4 per float (32 / 8), so 6 floats allocate 24 bytes.
    java.nio.ByteBuffer byteBuffer = java.nio.ByteBuffer.allocateDirect(floats.length *
            Float.SIZE / Byte.SIZE);
    // Native order must be set before asFloatBuffer, since the view takes the byte buffer's order
    // when it is created.
    byteBuffer.order(ByteOrder.nativeOrder());
    FloatBuffer buffer = byteBuffer.asFloatBuffer();
    // put leaves the position at the end, so it is rewound for readers that start at index 0.
    buffer.put(floats);
    ((Buffer) buffer).position(0);
    return buffer;
  }

  /**
   * Creates a new FloatBuffer wrapping a 2D array of floats.
   * @param floats the array to wrap into a new buffer
   * @return The buffer.
   */
  public static FloatBuffer wrapDirect(float[][] floats) {
    // Rows may differ in length; the buffer holds them back to back, in row order.
    int count = 0;
    for (int i = 0; i < floats.length; i++) {
      count += floats[i].length;
    }
    java.nio.ByteBuffer byteBuffer = java.nio.ByteBuffer.allocateDirect(count *
            Float.SIZE / Byte.SIZE);
    byteBuffer.order(ByteOrder.nativeOrder());
    FloatBuffer buffer = byteBuffer.asFloatBuffer();
    for (int i = 0; i < floats.length; i++) {
      buffer.put(floats[i]);
    }
    ((Buffer) buffer).position(0);
    return buffer;
  }

  /**
   * Creates a new ShortBuffer wrapping an array of shorts.
   * @param shorts integers to wrap.
   * @return The buffer.
   */
  public static ShortBuffer wrapDirect(short[] shorts) {
    java.nio.ByteBuffer byteBuffer = java.nio.ByteBuffer.allocateDirect(shorts.length *
            Short.SIZE / Byte.SIZE);
    byteBuffer.order(ByteOrder.nativeOrder());
    ShortBuffer buffer = byteBuffer.asShortBuffer();
    buffer.put(shorts);
    ((Buffer) buffer).position(0);
    return buffer;
  }
}
