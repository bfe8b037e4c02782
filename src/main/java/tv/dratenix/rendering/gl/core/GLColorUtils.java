package tv.dratenix.rendering.gl.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.ColorInt;

public final class GLColorUtils {

  /**
   * int 値で表現された ARGB 色からアルファの値を取り出す(正規化)
   */
  public static float normalizeAlpha(@ColorInt int color) {
    return normalizeColor(Color.alpha(color));
  }

  /**
   * int 値で表現された ARGB 色から赤の値を取り出す（正規化且つアルファ乗算済み）
   */
  public static float normalizeRed(@ColorInt int color) {
    // Multiplying by the normalized alpha gives premultiplied color, e.g. red 255 at alpha 128
    // yields 1.0 * 0.502 = 0.502, not 1.0.
    return normalizeColor(Color.red(color)) * normalizeAlpha(color);
  }

  /**
   * int 値で表現された ARGB 色から緑の値を取り出す（正規化且つアルファ乗算済み）
   */
  public static float normalizeGreen(@ColorInt int color) {
    return normalizeColor(Color.green(color)) * normalizeAlpha(color);
  }

  /**
   * int 値で表現された ARGB 色から青の値を取り出す（正規化且つアルファ乗算済み）
   */
  public static float normalizeBlue(@ColorInt int color) {
    return normalizeColor(Color.blue(color)) * normalizeAlpha(color);
  }

  /**
   * {@link Bitmap.Config} が ARGB_8888 であることを確認します。
   * ARGB_8888 以外だった場合は {@link IllegalArgumentException} が throw されます。
   */
  public static void ensureArgb8888(Bitmap.Config bitmapConfig) {
    // Any other config, including null, is rejected with IllegalArgumentException.
    if (bitmapConfig != Bitmap.Config.ARGB_8888) {
      throw new IllegalArgumentException("ARGB_8888 required.");
    }
  }

  private static float normalizeColor(int channel) {
    // Maps an 8-bit channel 0..255 onto 0.0..1.0; dividing by the float literal avoids integer
    // division, which would give only 0 or 1.
    return channel / 255.0f;
  }
}
