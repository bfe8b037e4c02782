/*
 * Drawing interface for GL. It creates textures, external OES textures, offscreens and framebuffer
 * adapters, and draws textures, rectangles, triangle meshes, offscreens, ink strokes and
 * trajectory pointers. It also sets the viewport, the clear colour and the stencil state. Colour
 * arguments are packed ARGB ints. The sprite extends RenderContext and Closeable.
 */
package tv.dratenix.rendering.gl.core;

import android.graphics.RectF;
import android.support.annotation.ColorInt;

import java.io.Closeable;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import tv.dratenix.rendering.gl.ink.GLInkStroke;
import tv.dratenix.rendering.gl.ink.GLTrajectoryPointer;
import tv.dratenix.rendering.layers.RenderContext;
import tv.dratenix.utils.BitmapAndOrientation;

/**
 * GL の描画命令を担うインターフェイスです。
 */
public interface GLSprite extends RenderContext, Closeable {

  /**
   * Redeclared without throws, so callers that hold a GLSprite need not handle IOException.
   */
  @Override
  void close();

  GLTextureExternalOes createTextureExternalOes();

  GLTextureExternalOes createTextureExternalOes(int width, int height, int usage);

  GLTexture createTexture(int width, int height);

  GLTexture createTexture(BitmapAndOrientation bitmapAndOrientation);

  /**
   * This overload takes no target rectangle; the other overload takes x, y, width and height for
   * the destination.
   */
  void drawTexture(GLTexture texture, boolean keepAspectRatio);

  void drawTexture(GLTexture texture, float x, float y, float width, float height, boolean keepAspectRatio);

  void drawTextureExternalOes(GLTextureExternalOes texture, boolean keepAspectRatio);

  void drawTextureExternalOes(GLTextureExternalOes texture, float x, float y, float width, float height, boolean keepAspectRatio);

  void drawRect(@ColorInt int colorValue, float x, float y, float width, float height);

  /**
   * Takes four explicit corner coordinates, (x0,y0) through (x3,y3), instead of an origin and a
   * size.
   */
  void drawRect(@ColorInt int colorValue, float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3);

  /**
   * The array variant takes a triangle count and an index count, along with bounding values
   * minX..maxY.
   */
  void drawTriangles(@ColorInt int argb, float[] vertices, short[] indices, int numTriangles, int numIndex, float minX, float minY, float maxX, float maxY);

  /**
   * The buffer variant takes vertex and index counts instead of a triangle count, with the same
   * bounding values.
   */
  void drawTriangles(@ColorInt int argb, FloatBuffer vertices, int numVertices, ShortBuffer indices, int numIndices, float minX, float minY, float maxX, float maxY);

  /**
   * オフスクリーンの内容を描画します。
   */
  void drawOffscreen(GLOffscreen offscreen, boolean hasAlpha);

  /**
   * オフスクリーンの内容を指定した領域に描画します。
   */
  void drawOffscreen(GLOffscreen offscreen, float x, float y, float width, float height, boolean hasAlpha);

  GLOffscreen createOffscreen();

  /**
   * 指定した幅と高さを持つ {@link GLOffscreen} を作成します。
   *
   * @param width         オフスクリーンの幅。
   * @param height        オフスクリーンの高さ。
   */
  GLOffscreen createOffscreen(int width, int height);

  GLOffscreen obtainOffscreen();

  /**
   * 線を描きます。
   */
  int drawStroke(GLInkStroke inkStroke, boolean last, int startIndex, float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3, float x4, RectF dirtyRect);

  /**
   * 線の未確定の点を描きます。
   */
  void drawStrokePendingPoints(GLInkStroke inkStroke, int startIndex, float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3, float x4);

  /**
   * Takes the same x0..x4 coordinate list as the two stroke methods.
   */
  void drawTrajectoryPointer(GLTrajectoryPointer pointer, float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3, float x4);

  GLFrameBufferAdapter obtainFrameBuffer();

  GLFrameBufferAdapter createFrameBuffer();

  /**
   * 指定した幅と高さを持つフレームバッファを作成します。
   *
   * @param width  フレームバッファの幅。
   * @param height フレームバッファの高さ。
   */
  GLFrameBufferAdapter createFrameBuffer(int width, int height);

  /**
   * 指定したフレームバッファをバインドします。
   *
   * @param frameBuffer 対象となるフレームバッファ
   */
  int bindFrameBuffer(GLFrameBuffer frameBuffer);

  /**
   * フレームバッファのバインドを解除します。
   */
  void unbindFrameBuffer(int frameBufferId);

  /**
   * 最大テクスチャサイズ
   */
  int getMaxTextureSize();

  /**
   * 指定した色でクリアします。
   *
   * @param colorNow 色
   */
  void clear(@ColorInt int colorNow);

  /**
   * The viewport is given as an origin and size in ints.
   */
  void setViewport(int x, int y, int width, int height);

  void enableStencilTest();

  void disableStencilTest();

  /**
   * beginDrawStencil and endDrawStencil are declared as a pair, next to three stencil comparison
   * setters and clearStencil.
   */
  void beginDrawStencil();

  void endDrawStencil();

  void setStencilFuncNotEqualZero();

  void setStencilFuncAlwaysNotZero();

  void setStencilFuncEqualZero();

  void clearStencil();

}
