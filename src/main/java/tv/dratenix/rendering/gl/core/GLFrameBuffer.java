package tv.dratenix.rendering.gl.core;

import android.graphics.RectF;

/**
 * OpenGL フレームバッファオブジェクトに対する薄いラッパーです。
 */
public interface GLFrameBuffer extends GLResource {
  /** フレームバッファのテクスチャを返します。 */
  GLTexture getTexture();

  /**
   * 内部で保持している OpenGL フレームバッファの内容を転送します。
   */
  void blit(int target, RectF rect);

  /** フレームバッファの幅を返します。 */
  int getWidth();

  /** フレームバッファの高さを返します。 */
  int getHeight();

  /** フレームバッファの実質幅を返します。 */
  int getBufferWidth();

  /** フレームバッファの実質高さを返します。 */
  int getBufferHeight();

  /** カラーバッファのワールド座標系基準に対するスケール値です（0.0 ~ 1.0）。 */
  float getScaleX();

  /** カラーバッファのワールド座標系基準に対するスケール値です（0.0 ~ 1.0）。 */
  float getScaleY();
}
