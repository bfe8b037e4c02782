/*
 * Rasterizes a vector path, built from markup text and filled and/or stroked, so that it fits a
 * content box inside a GL sprite and follows animated content padding and screen zoom. onReset
 * builds the path once and paints it into a fit texture sized to the padding-free client rect.
 * While zoomed in (scale above 1) and steady, onPrepareFrame repaints the path at the current
 * transform into a second offscreen for sharpness. onDrawFrame chooses the fit texture or that
 * sharp offscreen. While the transform has moved since the last repaint, it shows the offscreen
 * moved into place, with the fit texture drawn through a stencil outside it.
 */
package tv.dratenix.rendering.gl.layers;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;

import tv.dratenix.rendering.gl.core.GLOffscreen;
import tv.dratenix.rendering.gl.core.GLSprite;
import tv.dratenix.rendering.gl.core.GLTexture;
import tv.dratenix.rendering.layers.BaseLayer;
import tv.dratenix.rendering.utils.AnimationState;
import tv.dratenix.rendering.utils.LayerUtils;
import tv.dratenix.rendering.utils.PaddingAnim;
import tv.dratenix.rendering.utils.PathMarkup;
import tv.dratenix.utils.ScaleTranslation;

public class GLPathMarkupLayer extends BaseLayer<GLSprite> {
  /**
   * Tracks whether the screen transform changed between frames; sharp repaints wait until it
   * settles.
   */
  private final AnimationState mAnimationState = new AnimationState();

  private boolean mIsReadied;
  private boolean mIsDirty;

  private final String mMarkup;
  private final Paint mFillPaint;
  private final Paint mStrokePaint;
  private final PaddingAnim mPaddingAnim;

  private final PointF mContentSize;
  private final float mCanvasWidth;
  private final float mCanvasHeight;

  private final Float mPathWidth;
  private final Float mPathHeight;

  private Path mPath;
  private GLOffscreen mOffscreen;
  private GLTexture mFitTexture;

  /**
   * mFitToContentTransform maps fit-texture pixels to content units; mOffscreenTransform is the
   * padding transform the sharp offscreen was painted with, null when it holds nothing usable.
   */
  private ScaleTranslation mFitToContentTransform;
  private ScaleTranslation mScreenTransform;
  private ScaleTranslation mOffscreenTransform;

  public GLPathMarkupLayer(@NonNull PointF contentSize,
          String markup,
          int fillColor,
          int strokeColor,
          float strokeWidth,
          float canvasWidth,
          float canvasHeight,
          Float pathWidth,
          Float pathHeight) {
    LayerUtils.ensureContentSize(contentSize.x, contentSize.y);

    // save values
    mContentSize = contentSize;

    mMarkup = markup;
    mCanvasWidth = canvasWidth;
    mCanvasHeight = canvasHeight;

    mPathWidth = pathWidth;
    mPathHeight = pathHeight;

    // create padding animator
    mPaddingAnim = new PaddingAnim();

    // A transparent fill color means no fill paint; stroking needs both a visible color and a
    // positive width. With neither paint, no path is built and the layer draws nothing.
    if (fillColor != Color.TRANSPARENT) {
      // create fill paint
      mFillPaint = new Paint();
      mFillPaint.setAntiAlias(true);
      mFillPaint.setStyle(Paint.Style.FILL);
      mFillPaint.setColor(fillColor);
    } else {
      mFillPaint = null;
    }

    if (strokeColor != Color.TRANSPARENT && strokeWidth > 0) {
      // create stroke paint
      mStrokePaint = new Paint();
      mStrokePaint.setAntiAlias(true);
      mStrokePaint.setStyle(Paint.Style.STROKE);
      mStrokePaint.setColor(strokeColor);
      mStrokePaint.setStrokeWidth(strokeWidth);
    } else {
      mStrokePaint = null;
    }
  }

  @Override
  public boolean isReadied() {
    return mIsReadied;
  }

  @Override
  protected void onInvalidate() {
    mIsReadied = false;
    mIsDirty = true;

    mFitToContentTransform = null;
    mScreenTransform = null;
    mOffscreenTransform = null;

    mPath = null;

    if (mOffscreen != null) {
      mOffscreen.close();
      mOffscreen = null;
    }

    if (mFitTexture != null) {
      mFitTexture.close();
      mFitTexture = null;
    }
  }

  @Override
  protected void onReset(long timestamp, GLSprite sprite) {
    // mPath stays null when there is nothing to paint, which every frame method checks first.
    if (mFillPaint != null || mStrokePaint != null) {
      // create path from markup
      mPath = PathMarkup.buildPathFromMarkup(mMarkup, sprite.getWidth(), sprite.getHeight(),
          mContentSize.x, mContentSize.y, mCanvasWidth, mCanvasHeight, mPathWidth, mPathHeight, true);
    }

    // draw path
    if (mPath != null) {
      mPaddingAnim.reset(sprite.getWidth(), sprite.getHeight(),
          sprite.getContentPadding(), mContentSize.x, mContentSize.y);

      // Try-with-resources closes this temporary offscreen after its texture is detached; sizes
      // are clamped to at least 1 px so an empty client rect still gives a valid buffer.
      try (GLOffscreen fitOffscreen = sprite.createOffscreen(
          Math.max(1, Math.round(mPaddingAnim.getNoPaddingClientRect().width())),
          Math.max(1, Math.round(mPaddingAnim.getNoPaddingClientRect().height())))) {

        // draw path to offscreen
        fitOffscreen.getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // Stroke goes down before fill, so the fill covers the inner half of the stroke.
        if (mStrokePaint != null) {
          fitOffscreen.getCanvas().drawPath(mPath, mStrokePaint);
        }
        if (mFillPaint != null) {
          fitOffscreen.getCanvas().drawPath(mPath, mFillPaint);
        }

        fitOffscreen.flip();

        // create fit texture
        mFitToContentTransform =
            new ScaleTranslation(
                mContentSize.x / fitOffscreen.getWidth(),
                mContentSize.y / fitOffscreen.getHeight(),
                0,
                0);

        mFitTexture = fitOffscreen.detachTexture();
      }

      // create offscreen
      mOffscreen = sprite.obtainOffscreen();
      mIsDirty = true;
    }

    // Discards any earlier sharp paint so the next zoomed frame repaints at the new size.
    mOffscreenTransform = null;

    mAnimationState.reset();
    mIsReadied = true;
  }

  @Override
  protected boolean onNextFrame(long timestamp, GLSprite sprite, boolean forced) {
    if (mPath == null) {
      return false;
    }

    // check transitions
    if (mPaddingAnim.update(timestamp, sprite.getWidth(), sprite.getHeight(),
        sprite.getContentPadding(), mContentSize.x, mContentSize.y)) {
      mIsDirty = true;
    }

    // Frames continue while the screen transform is animating, so tryStopAnimation can run once it
    // stops changing.
    return mIsDirty || mAnimationState.isAnimating();
  }

  @Override
  protected boolean onPrepareFrame(long timestamp, GLSprite sprite, ScaleTranslation screenTransform) {
    if (mPath == null) {
      return true;
    }

    // check animation
    if (mScreenTransform != null) {
      // Skipped on the first frame after invalidation, when there is no earlier transform to
      // compare.
      if (!screenTransform.equals(mScreenTransform)) {
        mAnimationState.setAnimation();
      } else {
        mAnimationState.tryStopAnimation();
      }
    }

    mScreenTransform = screenTransform;

    // Only zoomed-in views need a sharper raster; at scale 1 or below the fit texture is scaled
    // instead.
    if (mScreenTransform.scaleX > 1 || mScreenTransform.scaleY > 1) {
      final ScaleTranslation paddingTransform = mPaddingAnim.getTransform(timestamp, mScreenTransform);

      if (!paddingTransform.equals(mOffscreenTransform)) {
        mIsDirty = true;

        // While zooming or padding is in motion, the layer only marks itself dirty; the repaint
        // happens on the first steady frame.
        if (!mAnimationState.isAnimating() && !mPaddingAnim.isInTransition()) {
          // create new cached offscreen
          mOffscreen.getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

          final int saveCount = mOffscreen.getCanvas().save();
          try {
            // Composes the fit-to-content scale with the padding transform, so the sharp paint
            // lands where the fit texture would be drawn.
            final ScaleTranslation dest = mFitToContentTransform.multiply(paddingTransform);

            mOffscreen.getCanvas().translate(dest.translateX, dest.translateY);
            mOffscreen.getCanvas().scale(dest.scaleX, dest.scaleY);

            if (mStrokePaint != null) {
              mOffscreen.getCanvas().drawPath(mPath, mStrokePaint);
            }
            if (mFillPaint != null) {
              mOffscreen.getCanvas().drawPath(mPath, mFillPaint);
            }
          } finally {
            mOffscreen.getCanvas().restoreToCount(saveCount);
          }

          mOffscreen.flip();

          // Recorded only after a full repaint, so onDrawFrame knows exactly which transform the
          // offscreen matches.
          mOffscreenTransform = paddingTransform;
        }
      }
    }

    return true;
  }

  @Override
  protected boolean onDrawFrame(long timestamp, GLSprite sprite, ScaleTranslation screenTransform) {
    if (mPath == null) {
      return true;
    }

    // handle padding animation transition
    final ScaleTranslation paddingTransform = mPaddingAnim.getTransform(timestamp, screenTransform);

    // Not zoomed in: the fit texture scaled to place is enough, and the frame counts as clean.
    if (!(screenTransform.scaleX > 1) && !(screenTransform.scaleY > 1)) {
      // draw fit version
      // => translate original transform
      final ScaleTranslation dest = mFitToContentTransform.multiply(paddingTransform);
      sprite.drawTexture(mFitTexture, dest.scaleX, dest.scaleY, dest.translateX, dest.translateY, true);

      mIsDirty = false;
    } else {
      // check back buffer
      if (mOffscreenTransform == null) {
        // draw fit version
        // => translate original transform
        final ScaleTranslation dest = mFitToContentTransform.multiply(paddingTransform);
        sprite.drawTexture(mFitTexture, dest.scaleX, dest.scaleY, dest.translateX, dest.translateY, true);
      } else if (paddingTransform.equals(mOffscreenTransform)) {
        sprite.drawOffscreen(mOffscreen, true);
        mIsDirty = false;
      } else {
        // create update transform
        final ScaleTranslation back = mOffscreenTransform.invert()
            .multiply(paddingTransform);

        // The stencil marks the area the moved offscreen will cover; the fit texture is drawn only
        // outside it, and the offscreen is then drawn over that area.
        sprite.enableStencilTest();
        try {
          sprite.beginDrawStencil();
          try {
            sprite.clearStencil();
            sprite.setStencilFuncAlwaysNotZero();
            sprite.drawRect(-1, 0, 0, mOffscreen.getWidth(), mOffscreen.getHeight(),
                back.scaleX, back.scaleY, back.translateX, back.translateY);
          } finally {
            sprite.endDrawStencil();
          }

          // draw against stencil
          sprite.setStencilFuncEqualZero();

          // => translate original transform
          final ScaleTranslation dest = mFitToContentTransform.multiply(paddingTransform);
          sprite.drawTexture(mFitTexture, dest.scaleX, dest.scaleY, dest.translateX, dest.translateY, true);
        } finally {
          sprite.disableStencilTest();
        }

        // draw back version
        sprite.drawOffscreen(mOffscreen, back.scaleX, back.scaleY, back.translateX, back.translateY, true);
      }
    }

    return true;
  }

  @Override
  protected void onEndFrame() {
  }
}
