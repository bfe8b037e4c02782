package tv.dratenix.rendering.gl.core;

import android.graphics.Bitmap;

/**
 * OpenGL テクスチャオブジェクトに対する薄いラッパーです。
 */
public interface GLTexture extends GLResource {
  /** テクスチャ作成時に指定した、テクスチャの幅を返します。 */
  int getWidth();

  /** テクスチャ作成時に指定した、テクスチャの高さを返します。 */
  int getHeight();

  /**
   * Matrices applied to vertex and texture coordinates when drawing; flip changes them.
   */
  float[] getVertexMatrix();

  float[] getTextureMatrix();

  /**
   * 引数で指定された {@link Bitmap} を OpenGL テクスチャの内容とします。
   * 引数の {@link Bitmap} の幅と高さは{@link #getWidth()} と {@link #getHeight()} の戻り値と完全一致しなければなりません。
   *
   * @param bitmap テクスチャの内容
   */
  void updateTexture(Bitmap bitmap);

  /** OpenGL の座標系で上下を反転させます。 */
  void flip();
}
