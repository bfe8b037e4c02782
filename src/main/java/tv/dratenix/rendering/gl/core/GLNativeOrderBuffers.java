/*
 * Allocates direct NIO buffers in native byte order, fills them from Java arrays and flips them.
 * Each returned buffer starts at position 0 with its limit at the element count, ready for GL
 * calls.
 */
package tv.dratenix.rendering.gl.core;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public final class GLNativeOrderBuffers {

  /**
   * Allocates 4 bytes per float; for example, 6 floats take 24 bytes.
   */
  public static FloatBuffer createFloatBuffer(float... array) {
    FloatBuffer buffer = ByteBuffer
            .allocateDirect(array.length * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer();
    buffer.put(array);
    ((Buffer) buffer).flip();
    return buffer;
  }

  /**
   * The size comes from count, not array.length. It copies array[offset] through array[offset +
   * count - 1].
   */
  public static IntBuffer createIntBuffer(int offset, int count, int... array) {
    IntBuffer buffer = ByteBuffer
            .allocateDirect(count * 4)
            .order(ByteOrder.nativeOrder())
            .asIntBuffer();
    buffer.put(array, offset, count);
    ((Buffer) buffer).flip();
    return buffer;
  }

  /**
   * Uses 2 bytes per short, copying count elements starting at offset, as createIntBuffer does.
   */
  public static ShortBuffer createShortBuffer(int offset, int count, short... array) {
    ShortBuffer buffer = ByteBuffer
            .allocateDirect(count * 2)
            .order(ByteOrder.nativeOrder())
            .asShortBuffer();
    buffer.put(array, offset, count);
    ((Buffer) buffer).flip();
    return buffer;
  }
}
