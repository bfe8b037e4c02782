/*
 * External OES texture backed by a SurfaceTexture, exposing its size, timestamp, dirty and
 * availability flags, flip and matrices.
 */
package tv.dratenix.rendering.gl.core;

import android.graphics.SurfaceTexture;

public interface GLTextureExternalOes extends GLResource {
  int getWidth();

  int getHeight();

  SurfaceTexture getSurfaceTexture();

  long getTimestamp();

  boolean isDirty();

  boolean isAvailable();

  void flip();

  float[] getVertexMatrix();

  float[] getTextureMatrix();
}
