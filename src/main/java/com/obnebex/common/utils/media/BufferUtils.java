/*
 * Copies float or short arrays into direct NIO buffers in the platform's native byte order, each
 * returned with its position rewound to 0 so the whole contents are readable from the start.
 */
package com.obnebex.common.utils.media;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class BufferUtils {
	public static FloatBuffer wrapDirect(float[] v) {
		// Four bytes per float, 32 bits / 8; three floats allocate 12 bytes.
		ByteBuffer buff = ByteBuffer.allocateDirect(v.length * 32 / 8);
		buff.order(ByteOrder.nativeOrder());
		FloatBuffer data = buff.asFloatBuffer();
		data.put(v);
		((Buffer) data).position(0);
		return data;
	}

	public static FloatBuffer wrapDirect(float[][] m) {
		int totalLength = 0;

		for (int i = 0; i < m.length; i++) {
			totalLength += m[i].length;
		}

		// Rows are laid end to end in row order and may differ in length; {{1,2},{3,4,5}} gives 5
		// floats, 20 bytes.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(totalLength * 32 / 8);
		byteBuffer.order(ByteOrder.nativeOrder());

		FloatBuffer data = byteBuffer.asFloatBuffer();

		for (int i = 0; i < m.length; i++) {
			data.put(m[i]);
		}

		((Buffer) data).position(0);

		return data;
	}

	public static ShortBuffer wrapDirect(short[] indices) {
		ShortBuffer data;

		ByteBuffer buff = ByteBuffer.allocateDirect(indices.length * 2);
		buff.order(ByteOrder.nativeOrder());
		data = buff.asShortBuffer();
		data.put(indices);
		((Buffer) data).position(0);

		return data;
	}
}
