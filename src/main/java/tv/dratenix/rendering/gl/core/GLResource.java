/*
 * Common contract for GL objects: an int handle, and a close method that throws no checked
 * exception.
 */
package tv.dratenix.rendering.gl.core;

import java.io.Closeable;

public interface GLResource extends Closeable {
  @Override
  void close();

  int getHandle();
}
