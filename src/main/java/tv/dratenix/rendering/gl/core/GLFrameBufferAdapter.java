package tv.dratenix.rendering.gl.core;

import android.graphics.RectF;

/**
 * OpenGLのフレームバッファオブジェクトに対するラッパーインターフェイス
 */
public interface GLFrameBufferAdapter extends GLResource {
  /**
   * フレームバッファに描画を開始するところなることを通知
   */
  void beginDraw(GLSprite sprite);
  /**
   * フレームバッファの描画を完了したことを通知
   */
  void endDraw(GLSprite sprite);
  /**
   * フレームバッファの内容をテクスチャに転写
   * @param surfaceSize 転写先テクスチャのサイズ
   */
  void flip(RectF surfaceSize);
  /**
   * フレームバッファのテクスチャを取得する
   * @return {@link GLTexture}
   */
  GLTexture getTexture();
  /**
   * フレームバッファの幅を取得
   * @return 幅
   */
  int getWidth();
  /**
   * フレームバッファの高さを取得
   * @return 高さ
   */
  int getHeight();

  /**
   * フレームバッファの実質幅を取得
   * @return 幅
   */
  int getBufferWidth();

  /**
   * フレームバッファの実質高さを取得
   * @return 高さ
   */
  int getBufferHeight();

  /**
   * カラーバッファのワールド座標系基準に対するスケール値を取得
   * @return スケール値
   */
  float getScaleX();

  /**
   * カラーバッファのワールド座標系基準に対するスケール値を取得
   * @return スケール値
   */
  float getScaleY();
}
