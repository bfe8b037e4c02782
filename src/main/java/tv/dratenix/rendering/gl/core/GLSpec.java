package tv.dratenix.rendering.gl.core;

public final class GLSpec {

  /**
   * このピクセル数を超えるフレームサイズにおいては GL の multisampling を有効化しない。
   */
  public static final int MAX_MULTISAMPLING_PIXELS = 1920 * 1080;

  /**
   * Holds constants only, so no instances.
   */
  private GLSpec() {}
}
