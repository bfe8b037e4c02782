/*
 * Shows one status message on a GL sprite: either an error text, or a progress text with an
 * optional progress bar below the center. The setters only swap an immutable State into an
 * AtomicReference. The frame callbacks read it in onNextFrame, repaint a reused offscreen in
 * onPrepareFrame only when the state or the sprite's content padding differs from what was last
 * painted, and blit that offscreen in onDrawFrame. onInvalidate drops the painted state, the break
 * iterator and the offscreen, and onReset recreates the iterator and padding cache before the next
 * paint.
 */
package tv.dratenix.rendering.gl.layers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;

import java.text.BreakIterator;
import java.util.concurrent.atomic.AtomicReference;

import tv.dratenix.rendering.gl.core.GLOffscreen;
import tv.dratenix.rendering.gl.core.GLSprite;
import tv.dratenix.rendering.layers.BaseLayer;
import tv.dratenix.rendering.layers.ErrorStringer;
import tv.dratenix.rendering.layers.HorizontalAlignment;
import tv.dratenix.rendering.layers.MessageLayer;
import tv.dratenix.rendering.layers.TextRenderer;
import tv.dratenix.rendering.layers.VerticalAlignment;
import tv.dratenix.utils.ScaleTranslation;

public class GLMessageLayer extends BaseLayer<GLSprite> implements MessageLayer<GLSprite> {
  private static final int ERROR_MESSAGE_TEXT_COLOR = Color.RED;
  private static final int ERROR_MESSAGE_OUTLINE_COLOR = Color.argb(191, 46, 100, 124);

  private static final int PROGRESS_MESSAGE_TEXT_COLOR = Color.WHITE;
  private static final int PROGRESS_MESSAGE_OUTLINE_COLOR = Color.argb(191, 46, 100, 124);

  private static final int PROGRESS_BAR_BACKGROUND_COLOR = Color.argb(89, 255, 255, 255);
  private static final int PROGRESS_BAR_FOREGROUND_COLOR = Color.argb(255, 85, 172, 238);
  private static final int PROGRESS_BAR_STROKE_COLOR = Color.argb(191, 46, 100, 124);

  /**
   * NaN progress and no texts; because State.equals compares doubles with Double.compare, a
   * freshly cleared state still equals EMPTY even though NaN != NaN.
   */
  private static State EMPTY = new State(Double.NaN, null, null);

  private final Context mContext;
  private final ErrorStringer mErrorStringer;

  private final Paint mPaint = new Paint();
  private final RectF mWorkRect = new RectF();

  private BreakIterator mWordBreakIterator;

  private float mFontSize;
  private float mMessageMargin;
  private float mTextOutlineWidth;

  private float mProgressWidth;
  private float mProgressHeight;
  private float mProgressHorizontalMargin;
  private float mProgressVerticalMargin;
  private float mProgressStrokeWidth;

  /**
   * Starts at EMPTY, so get() never yields null and the frame code always has a state to compare.
   */
  private AtomicReference<State> mCurrentState = new AtomicReference<>(EMPTY);

  private GLOffscreen mOffscreen;
  /**
   * mDrawingState is the snapshot taken for the current frame; mDrawnState is what the offscreen
   * currently shows, and null means nothing has been painted yet, which forces a repaint.
   */
  private State mDrawingState;
  private State mDrawnState;
  private Rect mContentPadding = new Rect();

  /**
   * Set in onNextFrame and cleared only in onDrawFrame, so frames keep being requested until one
   * is actually drawn.
   */
  private boolean mIsDirty;

  public GLMessageLayer(Context context, ErrorStringer errorStringer) {
    mContext = context.getApplicationContext();
    mErrorStringer = errorStringer;

    // Sizes below are in density-independent units; with density 2 the font is 60 px and the
    // message margin 32 px.
    final float density = context.getResources().getDisplayMetrics().density;

    // messages
    mFontSize = 30 * density;
    mMessageMargin = 16 * density;
    mTextOutlineWidth = 0.5f * density;

    // progress
    mProgressWidth = 314 * density;
    mProgressHeight = 4 * density;
    mProgressHorizontalMargin = 62 * density;
    // The bar's top sits one message margin below the vertical center of the content area.
    mProgressVerticalMargin = mMessageMargin;
    mProgressStrokeWidth = mTextOutlineWidth;
  }

  /**
   * Error states carry NaN progress, so no bar is drawn under an error.
   */
  private static State createErrorState(String errorMessage) {
    return new State(Double.NaN, null, errorMessage);
  }

  private static State createProgressState(double progressPercentage, @Nullable String progressMessage) {
    return new State(progressPercentage, progressMessage, null);
  }

  @Override
  public void clearMessage() {
    mCurrentState.set(EMPTY);
  }

  @Override
  public void setError(Throwable error) {
    // The error is turned into text here, so frame code only ever handles strings.
    final String errorMessage = mErrorStringer.getErrorMessage(mContext, error);
    mCurrentState.set(createErrorState(errorMessage));
  }

  @Override
  public void setProgressMessage(double progressPercentage, @Nullable String progressMessage) {
    mCurrentState.set(createProgressState(progressPercentage, progressMessage));
  }

  private void releaseOffscreen() {
    if (mOffscreen != null) {
      mOffscreen.close();
      mOffscreen = null;
    }
  }

  @Override
  protected void onInvalidate() {
    // Forgetting the painted state guarantees a full repaint once the layer is reset.
    mDrawnState = null;

    mWordBreakIterator = null;

    releaseOffscreen();
  }

  @Override
  protected void onReset(long timestamp, GLSprite sprite) {
    mDrawnState = null;

    // cache some values
    mContentPadding = sprite.getContentPadding();

    // create break iterator
    mWordBreakIterator = BreakIterator.getWordInstance();

    releaseOffscreen();
  }

  @Override
  protected boolean onNextFrame(long timestamp, GLSprite sprite, boolean forced) {
    // get current message state
    mDrawingState = mCurrentState.get();
    // A new snapshot that equals the painted one does not set the flag; padding changes are
    // checked separately below.
    if (!mDrawingState.equals(mDrawnState)) {
      mIsDirty = true;
    }

    // check changes
    if (!mContentPadding.equals(sprite.getContentPadding())) {
      mIsDirty = true;
    }

    // The flag may still be true from an earlier frame that was prepared but not yet drawn.
    return mIsDirty;
  }

  @Override
  protected boolean onPrepareFrame(long timestamp, GLSprite sprite, ScaleTranslation screenTransform) {
    // A null snapshot only occurs if no onNextFrame has run; for an empty state the buffer is
    // released, so onDrawFrame blits nothing.
    if (mDrawingState == null || mDrawingState.equals(EMPTY)) {
      releaseOffscreen();
      mDrawnState = mDrawingState;
      return true;
    }

    // redraw offscreen
    if (!mDrawingState.equals(mDrawnState)
        || !mContentPadding.equals(sprite.getContentPadding())) {
      // cache some values
      mContentPadding = sprite.getContentPadding();
      // The offscreen is obtained lazily and reused for later repaints until it is released.
      if (mOffscreen == null) {
        mOffscreen = sprite.obtainOffscreen();
      }

      // clear buffer
      mOffscreen.getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

      // draw message
      final int save = mOffscreen.getCanvas().save();
      // Restoring to the saved count in finally keeps the padding translation from piling up
      // across repaints, even if drawing throws.
      try {
        // Sizes of the area inside the padding, e.g. width 1080 with 40 px left and right padding
        // gives 1000.
        final int contentWidth = sprite.getWidth() - mContentPadding.left - mContentPadding.right;
        final int contentHeight = sprite.getHeight() - mContentPadding.top - mContentPadding.bottom;

        // translate padding
        mOffscreen.getCanvas().translate(mContentPadding.left, mContentPadding.top);

        // An error wins over a progress message; each text is painted twice at the same layout,
        // outline stroke first and then fill on top.
        if (mDrawingState.errorMessage != null) {
          mPaint.setStyle(Paint.Style.STROKE);
          mPaint.setStrokeWidth(mTextOutlineWidth);
          mPaint.setColor(ERROR_MESSAGE_OUTLINE_COLOR);
          mPaint.setTextSize(mFontSize);
          mPaint.setAntiAlias(true);

          // The iterator must be given the text before TextRenderer uses it to find word breaks.
          mWordBreakIterator.setText(mDrawingState.errorMessage);

          TextRenderer.drawText(mOffscreen.getCanvas(), mPaint, mDrawingState.errorMessage,
              mWordBreakIterator, VerticalAlignment.MIDDLE, HorizontalAlignment.CENTER,
              contentWidth, contentHeight, mMessageMargin, null);

          mPaint.setStyle(Paint.Style.FILL);
          mPaint.setColor(ERROR_MESSAGE_TEXT_COLOR);

          TextRenderer.drawText(mOffscreen.getCanvas(), mPaint, mDrawingState.errorMessage,
              mWordBreakIterator, VerticalAlignment.MIDDLE, HorizontalAlignment.CENTER,
              contentWidth, contentHeight, mMessageMargin, null);
        } else if (mDrawingState.progressMessage != null) {
          mPaint.setStyle(Paint.Style.STROKE);
          mPaint.setStrokeWidth(mTextOutlineWidth);
          mPaint.setColor(PROGRESS_MESSAGE_OUTLINE_COLOR);
          mPaint.setTextSize(mFontSize);
          mPaint.setAntiAlias(true);

          final Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
          // baseX centers the measured width; baseY puts the text's top one line height (descent
          // minus ascent) above the center, e.g. height 600, ascent -28, descent 7, top -32 gives
          // baseline 297 and text top 265.
          final float baseX = contentWidth * 0.5f - mPaint.measureText(mDrawingState.progressMessage) * 0.5f;
          final float baseY = contentHeight * 0.5f - (fontMetrics.descent - fontMetrics.ascent) - fontMetrics.top;

          mOffscreen.getCanvas().drawText(mDrawingState.progressMessage, baseX, baseY, mPaint);

          mPaint.setStyle(Paint.Style.FILL);
          mPaint.setColor(PROGRESS_MESSAGE_TEXT_COLOR);

          mOffscreen.getCanvas().drawText(mDrawingState.progressMessage, baseX, baseY, mPaint);
        }

        // A bar is drawn for any non-NaN value, even when the progress message is null.
        if (!Double.isNaN(mDrawingState.progressPercentage)) {
          // The bar shrinks on narrow content: at density 1 with width 300 it becomes 300 - 124 =
          // 176 instead of 314; progressPercentage is used as a fraction, so 0.5 of 314 fills 157.
          final float effectiveProgressWidth = Math.min(contentWidth - 2 * mProgressHorizontalMargin, mProgressWidth);
          final float progressLength = (float) (effectiveProgressWidth * mDrawingState.progressPercentage);
          final float progressLeft = contentWidth * 0.5f - effectiveProgressWidth * 0.5f;
          final float progressTop = contentHeight * 0.5f + mProgressVerticalMargin;

          mPaint.setStyle(Paint.Style.FILL);
          mPaint.setAntiAlias(true);

          // Background covers only the unfilled remainder and foreground only the filled part, so
          // they never overlap; the outline is then stroked around the whole bar.
          if (progressLength < effectiveProgressWidth) {
            mPaint.setColor(PROGRESS_BAR_BACKGROUND_COLOR);
            mWorkRect.set(
                progressLeft + progressLength,
                progressTop,
                progressLeft + effectiveProgressWidth,
                progressTop + mProgressHeight);
            mOffscreen.getCanvas().drawRect(mWorkRect, mPaint);
          }

          if (progressLength > 0) {
            mPaint.setColor(PROGRESS_BAR_FOREGROUND_COLOR);
            mWorkRect.set(
                progressLeft,
                progressTop,
                progressLeft + progressLength,
                progressTop + mProgressHeight);
            mOffscreen.getCanvas().drawRect(mWorkRect, mPaint);
          }

          mPaint.setStyle(Paint.Style.STROKE);
          mPaint.setStrokeWidth(mProgressStrokeWidth);
          mPaint.setColor(PROGRESS_BAR_STROKE_COLOR);
          mWorkRect.set(
              progressLeft,
              progressTop,
              progressLeft + effectiveProgressWidth,
              progressTop + mProgressHeight);
          mOffscreen.getCanvas().drawRect(mWorkRect, mPaint);
        }
      } finally {
        mOffscreen.getCanvas().restoreToCount(save);
      }

      mOffscreen.flip();

      // Recorded only after painting and flipping succeed, so a failure mid-paint leaves the state
      // unpainted and it is retried next frame.
      mDrawnState = mDrawingState;
    }

    return true;
  }

  @Override
  protected boolean onDrawFrame(long timestamp, GLSprite sprite, ScaleTranslation screenTransform) {
    if (mOffscreen != null) {
      sprite.drawOffscreen(mOffscreen, true);
    }

    // Clearing the flag after a blit stops further frame requests until the state or padding
    // changes.
    mIsDirty = false;

    return true;
  }

  @Override
  public boolean isReadied() {
    return true;
  }

  @Override
  protected void onEndFrame() {
  }

  /**
   * Immutable snapshot of what to show; equals and hashCode cover all three fields so states can
   * be compared by value.
   */
  private static class State {
    @Nullable final String progressMessage;
    final double progressPercentage;
    @Nullable final String errorMessage;

    public State(double progressPercentage, @Nullable String progressMessage, @Nullable String errorMessage) {
      this.progressMessage = progressMessage;
      this.progressPercentage = progressPercentage;
      this.errorMessage = errorMessage;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      State state = (State) o;

      // Double.compare treats two NaN values as equal, so two error states with the same text
      // compare equal.
      if (Double.compare(state.progressPercentage, progressPercentage) != 0) return false;
      if (progressMessage != null ? !progressMessage.equals(state.progressMessage) : state.progressMessage != null)
        return false;
      return errorMessage != null ? errorMessage.equals(state.errorMessage) : state.errorMessage == null;

    }

    @Override
    public int hashCode() {
      int result;
      long temp;
      result = (progressMessage != null ? progressMessage.hashCode() : 0);
      temp = Double.doubleToLongBits(progressPercentage);
      result = 31 * result + (int) (temp ^ (temp >>> 32));
      result = 31 * result + (errorMessage != null ? errorMessage.hashCode() : 0);
      return result;
    }
  }
}
