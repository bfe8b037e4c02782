package tv.dratenix.rendering.gl.core;

import android.graphics.Rect;

import java.io.Closeable;

/**
 * GL 描画システムの中枢を担うクラスです。
 * ウィンドウサーフェスへの描画を担う {@link GLSprite} インスタンスを作成します。
 */
public interface GLContext extends Closeable {

  /**
   * この {@link GLContext} とそれに紐づくレンダリングシステムを破棄します。
   * {@link GLContext} の利用が終わったら、必ず本メソッドを呼んでください。
   */
  @Override
  void close();

  /** この {@link GLContext} に紐づくスプライトインスタンスを作成します。 */
  GLSprite createSprite();

  /**
   * 描画領域を示す content padding を設定します。
   */
  void setContentPadding(Rect contentPadding);

  /**
   * 描画を content padding でクロップするかどうかを設定します。
   *
   * @param cropToContentPadding  content padding でクロップする場合は true 。
   */
  void setCropToContentPadding(boolean cropToContentPadding);

  /**
   * 準備された描画内容をウィンドウサーフェスに送り出します。
   */
  void swapBuffers();
}
