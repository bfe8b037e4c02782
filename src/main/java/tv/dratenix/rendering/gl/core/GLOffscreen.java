/*
 * Offscreen drawing target that exposes a Bitmap, a Canvas, a GLTexture and its size; close needs
 * no IOException handling.
 */
package tv.dratenix.rendering.gl.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.Closeable;

public interface GLOffscreen extends Closeable {
  @Override
  void close();

  void flip();

  GLTexture getTexture();

  Bitmap getBitmap();

  Canvas getCanvas();

  int getWidth();

  int getHeight();

  GLTexture detachTexture();
}
