/*
 * Android view that draws a horizontal seek bar with the current time printed under its right end,
 * and turns touches into times reported to an OnSeekSliderChangeListener. Times are microseconds;
 * with trimInRange set and a PlaybackRange present, the bar spans only the range and the shown
 * time counts from inPointUs, otherwise it spans the full duration and shades just the range part.
 * A touch runs prepareSeeking, then trackTouchEvent fires onBeginSeeking and onSeek as the finger
 * moves, and lift or cancel fires onEndSeeking. While a drag is active, setCurrentTimeUs is
 * ignored, so player updates cannot move the thumb away from the finger.
 */
package tv.dratenix.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import tv.dratenix.loilonote.R;
import tv.dratenix.utils.DurationUnit;
import tv.dratenix.utils.Math2D;

public class SeekSlider extends View
{
  //==============================================================================================
  // Constants
  //==============================================================================================

  private static final float DEFAULT_FONT_SIZE_DP = 14.0f;
  /**
   * Serves both as the gap around the bar and text and as the outline stroke width.
   */
  private static final float LETTER_SPACING_DP = 1.2f;

  private static final int STROKE_COLOR = Color.WHITE;
  private static final int TEXT_OUTLINE_COLOR = Color.argb(191, 46, 100, 124);

  private static final int OUTSIDE_BG_COLOR = Color.argb(188, 35, 79, 94);
  private static final int REWIND_BG_COLOR = Color.argb(255, 41, 255, 189);
  private static final int FAST_FORWARD_BG_COLOR = Color.argb(255, 92, 139, 255);

  //==============================================================================================
  // Fields
  //==============================================================================================

  private boolean mTrimInRange;
  private long mDurationUs;
  /**
   * May stay null until setPlaybackRange or reset runs; every use below checks for null first.
   */
  private PlaybackRange mPlaybackRange;
  /**
   * Absolute media time, never range-relative; getDisplayCurrentTimeUs subtracts inPointUs when
   * trimming.
   */
  private long mCurrentTimeUs;

  /**
   * True once the first trackTouchEvent of a gesture has fired onBeginSeeking; cleared by
   * prepareSeeking and onEndSeeking.
   */
  private boolean mIsBegun;
  /**
   * True from prepareSeeking until onEndSeeking; blocks setCurrentTimeUs and gates the onSeek
   * callback.
   */
  private boolean mIsDragging;

  /**
   * Shared by measuring and every draw step: its text size drives the measured height, and style,
   * colour and alpha are set again before each use.
   */
  private final Paint mPaint;
  /**
   * Reused for every rectangle drawn, so onDraw allocates no RectF.
   */
  private final RectF mRect;

  private OnSeekSliderChangeListener mChangeListener;

  //==============================================================================================
  // Constructors
  //==============================================================================================

  public SeekSlider(Context context)
  {
    super(context);
    mPaint = new Paint();
    mRect = new RectF();
    prepareProperties(null, 0, 0);
  }

  public SeekSlider(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    mPaint = new Paint();
    mRect = new RectF();
    prepareProperties(attrs, 0, 0);
  }

  public SeekSlider(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    mPaint = new Paint();
    mRect = new RectF();
    prepareProperties(attrs, defStyleAttr, 0);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public SeekSlider(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    super(context, attrs, defStyleAttr, defStyleRes);
    mPaint = new Paint();
    mRect = new RectF();
    prepareProperties(attrs, defStyleAttr, defStyleRes);
  }

  //==============================================================================================
  // Duration
  //==============================================================================================

  private long getDisplayDurationUs()
  {
    // In trim mode with a range the bar's scale is the range length, e.g. in 2000000 and out
    // 5000000 give 3000000; otherwise the full duration.
    return mTrimInRange && mPlaybackRange != null
        ? mPlaybackRange.getDurationUs()
        : mDurationUs;
  }

  private long getDisplayCurrentTimeUs()
  {
    // In trim mode the displayed time counts from the in point: current 3500000 with in 2000000
    // shows 1500000.
    return mTrimInRange && mPlaybackRange != null
        ? mCurrentTimeUs - mPlaybackRange.inPointUs
        : mCurrentTimeUs;
  }

  //==============================================================================================
  // Prepare
  //==============================================================================================

  private void prepareProperties(AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    // Style attributes may set font size and trim mode; a view built in code gets the 14dp default
    // font and trim mode stays false.
    if (attrs != null)
    {
      Context context = getContext();
      TypedArray a = context.obtainStyledAttributes(
          attrs,
          R.styleable.SeekSlider,
          defStyleAttr,
          defStyleRes
      );

      Resources resources = getResources();
      DisplayMetrics metrics = resources.getDisplayMetrics();
      float density = metrics.density;
      // Converts dp to pixels: at density 2.0 the default font is 28px.
      float defaultFontSize = DEFAULT_FONT_SIZE_DP * density;
      float fontSize = a.getDimension(R.styleable.SeekSlider_seekFontSize, defaultFontSize);
      mPaint.setTextSize(fontSize);

      mTrimInRange = a.getBoolean(R.styleable.SeekSlider_trimInRange, false);

      // The TypedArray must be recycled once read.
      a.recycle();
    }
    else
    {
      DisplayMetrics metrics = getResources().getDisplayMetrics();
      float density = metrics.density;
      mPaint.setTextSize(DEFAULT_FONT_SIZE_DP * density);
    }

    mPaint.setAntiAlias(true);
  }

  //==============================================================================================
  // Accessors
  //==============================================================================================

  public void setOnSeekSliderChangeListener(OnSeekSliderChangeListener listener)
  {
    mChangeListener = listener;
  }

  public boolean getTrimInRange()
  {
    return mTrimInRange;
  }

  public void setTrimInRange(boolean value)
  {
    if (mTrimInRange == value)
    {
      return;
    }

    mTrimInRange = value;
    // invalidate must run on the UI thread, whereas the time and range setters use
    // postInvalidateOnAnimation, which can be called from other threads.
    invalidate();
  }

  public long getDurationUs()
  {
    return mDurationUs;
  }

  public void setDurationUs(long durationUs)
  {
    mDurationUs = durationUs;
    postInvalidateOnAnimation();
  }

  public PlaybackRange getPlaybackRange()
  {
    return mPlaybackRange;
  }

  public void setPlaybackRange(@NonNull PlaybackRange range)
  {
    mPlaybackRange = range;
    postInvalidateOnAnimation();
  }

  public long getCurrentTimeUs()
  {
    return mCurrentTimeUs;
  }

  public void setCurrentTimeUs(long timeUs)
  {
    // Dropped during a drag so the thumb stays under the finger and keeps the dragged time.
    if (mIsDragging)
    {
      return;
    }

    mCurrentTimeUs = timeUs;
    postInvalidateOnAnimation();
  }

  public void reset(long currentTimeUs, @NonNull PlaybackRange range)
  {
    // Unlike setCurrentTimeUs, reset writes the time even during a drag.
    mCurrentTimeUs = currentTimeUs;
    mPlaybackRange = range;
    postInvalidateOnAnimation();
  }

  public void reset(long durationUs, long currentTimeUs, @NonNull PlaybackRange range)
  {
    mDurationUs = durationUs;
    mCurrentTimeUs = currentTimeUs;
    mPlaybackRange = range;
    postInvalidateOnAnimation();
  }

  //==============================================================================================
  // Seek Time
  //==============================================================================================

  private String getSeekTimeText()
  {
    long timeUs = getDisplayCurrentTimeUs();
    // Formatted by DurationUnit; in trim mode the text counts from the in point.
    return DurationUnit.MICROSECONDS.formatH_MM_SS(timeUs);
  }

  //==============================================================================================
  // View
  //==============================================================================================

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    Resources resources = getResources();
    DisplayMetrics metrics = resources.getDisplayMetrics();
    float density = metrics.density;

    Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
    float fontHeight = fontMetrics.descent - fontMetrics.ascent;
    float letterSpacing = density * LETTER_SPACING_DP;
    float textHeight = fontHeight + letterSpacing;

    // The 6dp bar height matches twice thumbRadius in onDraw and the 6dp terms in trackTouchEvent.
    float sliderHeight = density * 6.0f;

    // Room for the bar plus two text rows, so a centred bar still leaves a row below it for the
    // time; e.g. density 2.0, font height 30px, no padding: 12 + 2 × (30 + 2.4) = 76.8, rounded up
    // to 77.
    int desiredHeight = (int) Math.ceil(
        getPaddingTop() +
        getPaddingBottom() +
        sliderHeight +
        textHeight * 2.0f
    );

    int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
    int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
    int height = 0;
    // AT_MOST caps the desired height at the parent limit, and EXACTLY takes the parent's size
    // even when smaller; width uses the default so the bar fills whatever it is given.
    switch (heightSpecMode)
    {
      case MeasureSpec.UNSPECIFIED:
        height = desiredHeight;
        break;

      case MeasureSpec.AT_MOST:
        height = Math.min(heightSpecSize, desiredHeight);
        break;

      case MeasureSpec.EXACTLY:
        height = heightSpecSize;
        break;
    }

    int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

    setMeasuredDimension(width, height);
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    float tl = getPaddingLeft();
    float tt = getPaddingTop();
    float tr = (float) getWidth() - getPaddingRight();
    float tb = (float) getHeight() - getPaddingBottom();

    float tw = tr - tl;
    float th = tb - tt;

    // Padding leaves no room, so nothing is drawn.
    if (tw <= 0.0f || th <= 0.0f)
    {
      return;
    }

    Resources resources = getResources();
    DisplayMetrics metrics = resources.getDisplayMetrics();
    float density = metrics.density;

    // Half of the 6dp bar height, i.e. 3dp.
    float thumbRadius = density * 6.0f * 0.5f;

    Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
    float fontHeight = fontMetrics.descent - fontMetrics.ascent;
    float letterSpacing = density * LETTER_SPACING_DP;
    float textHeight = fontHeight + letterSpacing;

    float cy = tt + th * 0.5f;
    // Keeps the bar high enough for the text row under it; sliderCenterY uses this when the centre
    // would be too low.
    float textTop = tb - textHeight - thumbRadius;
    float sliderCenterY = Math.min(cy, textTop);

    // The bar starts two thumb radii plus spacing inside the padding, and ends the same amount
    // before the right padding, so the outer thumb circle (radius 2 × thumbRadius + spacing) just
    // touches the padding at either end.
    float cx = tl + thumbRadius + letterSpacing;

    float sliderLeft = cx + thumbRadius;
    float sliderTop = sliderCenterY - thumbRadius;
    float sliderRight = tr - thumbRadius * 2.0f - letterSpacing;
    float sliderBottom = sliderCenterY + thumbRadius;
    float sliderWidth = sliderRight - sliderLeft;
    // Too narrow for a bar once the margins are taken.
    if (sliderWidth <= 0.0f)
    {
      return;
    }

    long durationUs = getDisplayDurationUs();
    long currentTimeUs = getDisplayCurrentTimeUs();

    // Without a positive duration there is no scale, so no text, shading or thumb is drawn; only
    // the empty bar and its outline.
    if (durationUs > 0)
    {
      String text = getSeekTimeText();
      float textWidth = mPaint.measureText(text);
      // The label is right-aligned to the bar's right end and sits one spacing gap below it;
      // subtracting the negative ascent turns that top edge into a baseline.
      float textLeft = sliderRight - textWidth;
      float textBottom = sliderBottom + letterSpacing;
      float textX = textLeft;
      float textY = textBottom - fontMetrics.ascent;

      // Drawn twice, an outline-coloured stroke and then a white fill on top, giving outlined
      // text.
      mPaint.setStyle(Paint.Style.STROKE);
      mPaint.setColor(TEXT_OUTLINE_COLOR);
      canvas.drawText(text, textX, textY, mPaint);

      mPaint.setStyle(Paint.Style.FILL);
      mPaint.setColor(STROKE_COLOR);
      canvas.drawText(text, textX, textY, mPaint);
    }

    mPaint.setStyle(Paint.Style.FILL);
    mPaint.setColor(OUTSIDE_BG_COLOR);
    {
      mRect.set(
          sliderLeft,
          sliderTop,
          sliderRight,
          sliderBottom
      );
      canvas.drawRoundRect(mRect, density * 2.0f, density * 2.0f, mPaint);
    }

    float thumbX = 0;
    if (durationUs > 0)
    {
      // Thumb x is proportional to time, computed in double: a 400px bar at 1500000 of 3000000
      // puts the thumb 200px right of sliderLeft.
      thumbX = (float) ((double) sliderWidth * currentTimeUs / durationUs);
      thumbX = sliderLeft + thumbX;
    }

    if (durationUs > 0)
    {
      mPaint.setStyle(Paint.Style.FILL);
      // Full-duration mode with a range shades only the range: ahead of the thumb in the
      // fast-forward colour and behind it in the rewind colour, with the thumb clamped into the
      // range so no shading leaves it.
      if (!mTrimInRange && mPlaybackRange != null)
      {
        // Range edges map to x like the thumb: out point 5000000 of 10000000 on a 400px bar lands
        // 200px in.
        float trimmedRightX = (float) ((double) mPlaybackRange.outPointUs * sliderWidth / durationUs);
        trimmedRightX = sliderLeft + trimmedRightX;
        float trimmedLeftX = (float) ((double) sliderWidth * mPlaybackRange.inPointUs / durationUs);
        trimmedLeftX = sliderLeft + trimmedLeftX;
        if (trimmedRightX - thumbX > 0.0f)
        {
          mPaint.setColor(FAST_FORWARD_BG_COLOR);
          mRect.set(
              Math2D.clamp(thumbX, trimmedLeftX, trimmedRightX),
              sliderTop,
              trimmedRightX,
              sliderBottom
          );
          canvas.drawRoundRect(mRect, density * 2.0f, density * 2.0f, mPaint);
        }
        // The rewind part is drawn second and reaches 2dp, the corner radius, past the thumb
        // (capped at the range end), so it covers the start of the fast-forward part.
        if (thumbX - trimmedLeftX > 0.0f)
        {
          mPaint.setColor(REWIND_BG_COLOR);
          mRect.set(
              trimmedLeftX,
              sliderTop,
              Math.min(
                  Math2D.clamp(thumbX, trimmedLeftX, trimmedRightX) + (density * 2.0f),
                  trimmedRightX
              ),
              sliderBottom
          );
          canvas.drawRoundRect(mRect, density * 2.0f, density * 2.0f, mPaint);
        }
      }
      else
      {
        // Otherwise the whole bar is split at the thumb, with the same 2dp overlap on the rewind
        // side.
        if (sliderRight - thumbX > 0.0f)
        {
          mPaint.setColor(FAST_FORWARD_BG_COLOR);
          mRect.set(
              thumbX,
              sliderTop,
              sliderRight,
              sliderBottom
          );
          canvas.drawRoundRect(mRect, density * 2.0f, density * 2.0f, mPaint);
        }
        if (thumbX - sliderLeft > 0.0f)
        {
          mPaint.setColor(REWIND_BG_COLOR);
          mRect.set(
              sliderLeft,
              sliderTop,
              Math.min(
                  thumbX + (density * 2.0f),
                  sliderRight
              ),
              sliderBottom
          );
          canvas.drawRoundRect(mRect, density * 2.0f, density * 2.0f, mPaint);
        }
      }
    }

    // The white outline goes on last, over the fills, with stroke width equal to the spacing.
    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setStrokeWidth(density * LETTER_SPACING_DP);
    mPaint.setColor(STROKE_COLOR);
    {
      mRect.set(
          sliderLeft,
          sliderTop,
          sliderRight,
          sliderBottom
      );
      canvas.drawRoundRect(mRect, density * 2.0f, density * 2.0f, mPaint);
    }

    // Thumb is drawn only when enabled: a solid circle of radius thumbRadius plus spacing and a
    // 40% alpha (102 of 255) halo of twice that radius; alpha is set back to 255 because the paint
    // is shared.
    if (durationUs > 0 && isEnabled())
    {
      mPaint.setStyle(Paint.Style.FILL);

      mPaint.setColor(REWIND_BG_COLOR);
      mPaint.setAlpha(255);
      canvas.drawCircle(
          thumbX,
          sliderCenterY,
          thumbRadius + density * LETTER_SPACING_DP,
          mPaint
      );

      mPaint.setAlpha(102);
      canvas.drawCircle(
          thumbX,
          sliderCenterY,
          thumbRadius * 2.0f + density * LETTER_SPACING_DP,
          mPaint
      );

      mPaint.setAlpha(255);
    }
  }

  //==============================================================================================
  // Touch
  //==============================================================================================

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // A disabled slider returns false and leaves the event unconsumed.
    if (!isEnabled())
    {
      return false;
    }

    int action = event.getAction();
    switch (action)
    {
      // Down starts a drag: prepareSeeking sets the flags, trackTouchEvent fires onBeginSeeking
      // and the first onSeek, then the parent is asked not to intercept later moves.
      case MotionEvent.ACTION_DOWN:
        setPressed(true);
        prepareSeeking();
        trackTouchEvent(event);
        attemptClaimDrag();
        break;

      case MotionEvent.ACTION_MOVE:
        if (mIsDragging)
        {
          trackTouchEvent(event);
        }

        break;

      case MotionEvent.ACTION_UP:
        if (mIsDragging)
        {
          trackTouchEvent(event);
          onEndSeeking();
          setPressed(false);
        }
        else
        {
          // With no drag active, the lift point still runs a full prepare, begin, seek and end
          // cycle.
          prepareSeeking();
          trackTouchEvent(event);
          onEndSeeking();
        }
        invalidate();
        break;

      // Cancel ends the drag at the last tracked time; the cancel event's position is not read.
      case MotionEvent.ACTION_CANCEL:
        if (mIsDragging)
        {
          onEndSeeking();
          setPressed(false);
        }
        invalidate();
        break;
      default:
        break;
    }
    // Returning true for the down event is what makes this view receive the following move and up
    // events.
    return true;
  }

  private void attemptClaimDrag()
  {
    ViewParent parent = getParent();
    if (parent != null)
    {
      parent.requestDisallowInterceptTouchEvent(true);
    }
  }

  private void trackTouchEvent(MotionEvent event)
  {
    Resources resources = getResources();
    DisplayMetrics metrics = resources.getDisplayMetrics();
    float density = metrics.density;

    float tl = getPaddingLeft();
    float tr = (float) getWidth() - getPaddingRight();

    float tw = tr - tl;

    if (tw <= 0.0f)
    {
      return;
    }

    // Bar edges recomputed as in onDraw: left is padding plus two 3dp thumb radii plus spacing,
    // right is 6dp plus spacing inside the right padding; changing one without the other would map
    // touches to wrong times.
    float cx =
        0.0f +
        tl +
        density * 6.0f * 0.5f +
        density * 6.0f * 0.5f +
        density * LETTER_SPACING_DP;

    float sliderLeft = cx;
    float sliderRight = tr - (density * 6.0f) - density * LETTER_SPACING_DP;
    float sliderWidth = sliderRight - sliderLeft;
    if (sliderWidth <= 0.0f)
    {
      return;
    }

    float x = event.getX();
    long durationUs = getDisplayDurationUs();
    // In trim mode the bar's zero is the in point, so the result is an absolute media time.
    long minUs = mTrimInRange && mPlaybackRange != null ? mPlaybackRange.inPointUs : 0L;

    // x maps linearly to time, clamped to 0..duration before minUs is added: a 400px bar, duration
    // 3000000, x 100px past sliderLeft and in point 2000000 give 2000000 + 750000 = 2750000; a
    // finger left of the bar gives exactly the in point.
    long newTimeUs =
        minUs +
        Math2D.clamp(
            (long) (
                    (double) (durationUs *
                    (x - sliderLeft)) /
                    sliderWidth
            ),
            0L,
            durationUs
        );
    // The first tracked event of a gesture always stores the time and fires onBeginSeeking then
    // onSeek, even when the time is unchanged; later events fire onSeek only when the time moved.
    if (!mIsBegun)
    {
      mIsBegun = true;

      mCurrentTimeUs = newTimeUs;
      postInvalidateOnAnimation();

      onBeginSeeking();
      onSeek();
    }
    else
    {
      if (newTimeUs != mCurrentTimeUs)
      {
        mCurrentTimeUs = newTimeUs;
        postInvalidateOnAnimation();
        onSeek();
      }
    }
  }

  private void onSeek()
  {
    if (mIsDragging)
    {
      if (mChangeListener != null)
      {
        mChangeListener.onSeek(this);
      }
    }
  }

  private void prepareSeeking()
  {
    // Setting dragging before trackTouchEvent makes its first call open a new gesture and lets
    // that first onSeek through.
    mIsBegun = false;
    mIsDragging = true;
  }

  private void onBeginSeeking()
  {
    if (mChangeListener != null)
    {
      mChangeListener.onBeginSeeking(this);
    }
  }

  private void onEndSeeking()
  {
    // Flags are cleared before the callback, so the listener can push a new time through
    // setCurrentTimeUs straight away.
    mIsBegun = false;
    mIsDragging = false;

    if (mChangeListener != null)
    {
      mChangeListener.onEndSeeking(this);
    }
  }

  //==============================================================================================
  // Inner Class
  //==============================================================================================

  public interface OnSeekSliderChangeListener
  {
    /**
     * Per gesture the order is onBeginSeeking, onSeek whenever the time changes, then
     * onEndSeeking; getCurrentTimeUs on the passed slider gives the absolute time picked.
     */
    void onBeginSeeking(@NonNull SeekSlider slider);

    void onSeek(@NonNull SeekSlider slider);

    void onEndSeeking(@NonNull SeekSlider slider);
  }
}
