/*
 * Draws one line of text inside a custom View in two passes, an outline stroke and then a fill,
 * and scrolls it sideways in an endless loop when it is wider than the padded view. Construction
 * reads styled attributes into two Paints and measures the text. onMeasure sizes the view from
 * those measurements, and onDraw picks either a static aligned layout or the scrolling layout. The
 * scrolling layout starts an ObjectAnimator on first draw; the animator drives scrollOffset from 0
 * to minus (text width plus margin), and each setter call posts a redraw. Changing the text
 * cancels the animator and resets the offset, so the next draw decides again.
 */
package tv.dratenix.loilonote.ui

import android.animation.ObjectAnimator
import android.annotation.TargetApi
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.Property
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import kotlin.math.ceil
import kotlin.math.min

import tv.dratenix.loilonote.R

class AutoScrollTextView : View {
    companion object {
        /**
         * Every constructor multiplies both dp values by display density, so 30 dp on a density-2
         * screen gives a 60 px gap between the text and its trailing copy.
         */
        val SCROLL_ANIMATION_MARGIN_WIDTH_DP = 30f
        val SCROLL_ANIMATION_VELOCITY_DP = 40f
        /**
         * Alignment codes compared against scrollTextAlignment when the text fits; any value other
         * than LEFT or RIGHT falls back to centering.
         */
        val SCROLL_TEXT_LEFT = 0
        val SCROLL_TEXT_CENTER = 1
        val SCROLL_TEXT_RIGHT = 2
    }

    /**
     * Horizontal shift in pixels of the scrolling text, running from 0 down to -(text width +
     * margin); it is written directly only when reset, otherwise through the scrollOffset
     * property.
     */
    private var _scrollOffset = 0f

    private var scrollAnimationMarginWidth: Float
    private var scrollAnimationVelocity: Float
    /**
     * Cached pixel sizes from measureText, rounded up; onMeasure and onDraw read them, so they
     * must be refreshed whenever the text or text size changes.
     */
    private var scrollTextWidth: Int = 0
        private set
    private var scrollTextHeight: Int = 0
        private set
    private var _scrollText: String
    private val textPaint: Paint
    private val strokePaint: Paint
    private var textColor: ColorStateList? = null
    private var strokeColor: ColorStateList? = null
    /**
     * Non-null exactly while a scroll animation is running; isAnimationStarted uses this as its
     * flag.
     */
    private var animator: ObjectAnimator? = null
    /**
     * The setter redraws but does not request layout, since alignment only changes placement
     * within the existing width.
     */
    var scrollTextAlignment: Int = SCROLL_TEXT_CENTER
        set(value) {
            field = value
            invalidate()
        }

    /**
     * All four constructors repeat the same field setup before calling setup, because the non-null
     * vals must be assigned in each constructor body.
     */
    constructor(context: Context?) : super(context) {
        scrollAnimationMarginWidth = SCROLL_ANIMATION_MARGIN_WIDTH_DP * resources.displayMetrics.density
        scrollAnimationVelocity = SCROLL_ANIMATION_VELOCITY_DP * resources.displayMetrics.density
        _scrollText = ""
        textPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
        }
        strokePaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
        }

        setup()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        scrollAnimationMarginWidth = SCROLL_ANIMATION_MARGIN_WIDTH_DP * resources.displayMetrics.density
        scrollAnimationVelocity = SCROLL_ANIMATION_VELOCITY_DP * resources.displayMetrics.density
        _scrollText = ""
        textPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
        }
        strokePaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
        }

        setup(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        scrollAnimationMarginWidth = SCROLL_ANIMATION_MARGIN_WIDTH_DP * resources.displayMetrics.density
        scrollAnimationVelocity = SCROLL_ANIMATION_VELOCITY_DP * resources.displayMetrics.density
        _scrollText = ""
        textPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
        }
        strokePaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
        }

        setup(attrs, defStyleAttr)
    }

    @TargetApi(21)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes) {
        scrollAnimationMarginWidth = SCROLL_ANIMATION_MARGIN_WIDTH_DP * resources.displayMetrics.density
        scrollAnimationVelocity = SCROLL_ANIMATION_VELOCITY_DP * resources.displayMetrics.density
        _scrollText = ""
        textPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
        }
        strokePaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
        }

        setup(attrs, defStyleAttr, defStyleRes)
    }

    private fun measureText() {
        // Height spans the font's ascent to descent and does not depend on the text, so even empty
        // text reports a line height; ascent -28.3 and descent 7.4 give ceil(35.7) = 36.
        scrollTextHeight = ceil((textPaint.fontMetrics.descent - textPaint.fontMetrics.ascent).toDouble()).toInt()
        scrollTextWidth = if (_scrollText.isNotEmpty()) ceil(textPaint.measureText(_scrollText).toDouble()).toInt() else 0
    }

    private fun setup(
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        defStyleRes: Int = 0
    ) {
        // When attrs supplies no value, the fallbacks below apply: text size 0, black fill, white
        // stroke and stroke width 0.
        context.obtainStyledAttributes(
            attrs,
            R.styleable.AutoScrollTextView,
            defStyleAttr,
            defStyleRes
        ).run {
            _scrollText = getString(R.styleable.AutoScrollTextView_scrollText) ?: ""
            scrollTextAlignment = getInt(R.styleable.AutoScrollTextView_scrollTextAlignment, SCROLL_TEXT_CENTER)
            textPaint.textSize = getDimension(R.styleable.AutoScrollTextView_scrollTextSize, 0f)
            textColor = getColorStateList(R.styleable.AutoScrollTextView_scrollTextColor) ?: ColorStateList.valueOf(Color.BLACK)
            // The stroke paint copies the fill paint's size so both passes draw the same glyph
            // outlines.
            strokePaint.textSize = textPaint.textSize
            strokeColor = getColorStateList(R.styleable.AutoScrollTextView_scrollTextStrokeColor) ?: ColorStateList.valueOf(Color.WHITE)
            strokePaint.strokeWidth = getDimension(R.styleable.AutoScrollTextView_scrollTextStrokeWidth, 0f)
            // The TypedArray is recycled before leaving the block; colors are applied and the text
            // measured only afterwards, using the size just set.
            recycle()
        }

        updateTextColors()
        measureText()
    }

    override fun onDetachedFromWindow() {
        // Stopping the animator here keeps it from posting redraws to a detached view; a later
        // overflowing draw starts a new one.
        cancelAnimation()
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val measuredWidth: Int
        val measuredHeight: Int
        var widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        var heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        val horizontalPadding = paddingLeft + paddingRight
        val verticalPadding = paddingTop + paddingBottom

        // EXACTLY takes the parent size, AT_MOST caps text-plus-padding at it, and UNSPECIFIED
        // uses text-plus-padding; AT_MOST 200 with padding 20 and text 300 yields 200, which later
        // selects scrolling.
        when (widthMode) {
            MeasureSpec.EXACTLY -> measuredWidth = widthSize
            MeasureSpec.AT_MOST -> measuredWidth = min(widthSize, horizontalPadding + scrollTextWidth)
            else -> measuredWidth = horizontalPadding + scrollTextWidth
        }

        when (heightMode) {
            MeasureSpec.EXACTLY -> measuredHeight= heightSize
            MeasureSpec.AT_MOST -> measuredHeight= min(heightSize, verticalPadding + scrollTextHeight)
            else -> measuredHeight = verticalPadding + scrollTextHeight
        }

        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    private fun onDrawWithNoAnimation(canvas: Canvas) {
        // The text now fits, so any animator left over from an earlier wider layout is stopped.
        cancelAnimation()

        val contentsWidth = width - paddingLeft - paddingRight
        val contentsHeight = height - paddingTop - paddingBottom
        // Centers the line box vertically, then subtracts the negative ascent to reach the
        // baseline; height 100, no padding, text height 36 and ascent -28 give 50 - 18 + 28 = 60.
        val y = paddingTop + contentsHeight * 0.5f - scrollTextHeight * 0.5f - textPaint.fontMetrics.ascent

        if (scrollTextAlignment == SCROLL_TEXT_LEFT) {
            val x = paddingLeft.toFloat()
            // The stroke is drawn first so the fill pass covers its inner half and only the
            // outline shows.
            canvas.drawText(scrollText, x, y, strokePaint)
            canvas.drawText(scrollText, x, y, textPaint)

        } else if (scrollTextAlignment == SCROLL_TEXT_RIGHT) {
            // Right alignment ends the text at the right padding edge.
            val x = (paddingLeft + contentsWidth - scrollTextWidth).toFloat()
            canvas.drawText(scrollText, x, y, strokePaint)
            canvas.drawText(scrollText, x, y, textPaint)

        } else {
            val x = paddingLeft + contentsWidth * 0.5f - scrollTextWidth * 0.5f
            canvas.drawText(scrollText, x, y, strokePaint)
            canvas.drawText(scrollText, x, y, textPaint)
        }
    }

    private fun onDrawWithAnimation(canvas: Canvas) {
        val contentsWidth = width - paddingLeft - paddingRight
        val contentsHeight = height - paddingTop - paddingBottom
        // scrollOffset is zero or negative, so the text slides left from the left padding edge.
        val x = paddingLeft + scrollOffset
        val y: Float = paddingTop + contentsHeight * 0.5f - scrollTextHeight * 0.5f - textPaint.fontMetrics.ascent

        canvas.drawText(scrollText, x, y, strokePaint)
        canvas.drawText(scrollText, x, y, textPaint)

        // Draw a trailing copy so the text loops seamlessly while scrolling
        val x2 = scrollTextWidth + scrollAnimationMarginWidth + scrollOffset
        // The copy trails one text width plus margin behind the first, so when the offset reaches
        // -(width + margin) the copy sits where the first began and the restart looks seamless; it
        // is skipped while it would start past the content width.
        if (x2 < contentsWidth) {
            canvas.drawText(scrollText, x2, y, strokePaint)
            canvas.drawText(scrollText, x2, y, textPaint)
        }

        // Starting from onDraw means the animation begins only once the view is actually drawn at
        // an overflowing width.
        if (!isAnimationStarted()) {
            startAnimation()
        }
    }

    override fun onDraw(canvas: Canvas?) {
        if (canvas == null) return

        // Scrolling is chosen only when text plus horizontal padding exceeds the laid-out width;
        // width 200 with padding 20 keeps text of 180 static, while text of 181 scrolls.
        if (paddingLeft + paddingRight + scrollTextWidth <= width) {
            onDrawWithNoAnimation(canvas)
        } else {
            onDrawWithAnimation(canvas)
        }
    }

    /**
     * Cancelling first lets the next draw restart with a duration computed from the new width;
     * requestLayout is needed because wrap-content sizes depend on the measured text.
     */
    private fun onScrollTextChanged() {
        cancelAnimation()
        _scrollOffset = 0f
        measureText()
        requestLayout()
        invalidate()
    }

    private fun isAnimationStarted(): Boolean {
        return animator != null
    }

    private var scrollOffset: Float
        get() = _scrollOffset
        set(value) {
            // Equal values are skipped so a repeated animator value posts no redraw.
            if (_scrollOffset != value) {
                _scrollOffset = value
                postInvalidateOnAnimation()
            }
        }

    private fun cancelAnimation() {
        animator?.cancel()
        animator = null
    }

    private fun startAnimation() {
        cancelAnimation()

        // Layout editor previews stay static; no animator is created, so each draw calls this
        // again.
        if (isInEditMode) return

        val dist = scrollTextWidth + scrollAnimationMarginWidth
        // The duration keeps a constant pixel speed: at density 2, text 500 px plus margin 60 px
        // gives dist 560, and 560 over 80 px/s gives 7000 ms per loop.
        val duration: Int = Math.round(dist / scrollAnimationVelocity * 1000)

        // The animator drives the scrollOffset property through a Property object. Each frame then
        // goes through its setter, which posts the redraw.
        animator = ObjectAnimator.ofFloat(this, object : Property<AutoScrollTextView, Float>(Float::class.java, "scrollOffset") {
            override fun get(view: AutoScrollTextView): Float = view.scrollOffset
            override fun set(view: AutoScrollTextView, value: Float) { view.scrollOffset = value }
        }, 0f, -dist).apply {
            setDuration(duration.toLong())
            // RESTART jumps back to offset 0, which looks continuous because of the trailing copy;
            // the accelerate-decelerate interpolator makes each pass slow at both ends.
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.RESTART
            interpolator = AccelerateDecelerateInterpolator()
        }
        animator?.start()
    }

    var scrollText: String
        get() = _scrollText
        set(value) {
            if (_scrollText != value) {
                _scrollText = value
                onScrollTextChanged()
            }
        }

    /**
     * JvmName gives the Java-visible method a distinct name so it does not clash with the setter
     * generated for the scrollText property.
     */
    @JvmName("changeScrollText") fun setScrollText(text: String) { scrollText = text }

    /**
     * A plain color replaces any stateful list, so later state changes no longer alter this color.
     */
    fun setScrollTextColor(color: Int) {
        textColor = ColorStateList.valueOf(color)
        updateTextColors()
    }

    fun setStrokeColor(color: Int) {
        strokeColor = ColorStateList.valueOf(color)
        updateTextColors()
    }

    /**
     * Only the paint changes here; no redraw or remeasure is requested.
     */
    fun setStrokeWidth(width: Float) {
        strokePaint.strokeWidth = width
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()

        // Only stateful lists can change color with pressed or focused state, so the update is
        // skipped for the rest.
        if (textColor?.isStateful == true || strokeColor?.isStateful == true) {
            updateTextColors()
        }
    }

    private fun updateTextColors() {
        var needsInvalidate = false

        // The color is resolved against the current drawable state, with 0 when no list is set;
        // the paint is touched and a redraw requested only on an actual change.
        val textColorForState = textColor?.getColorForState(drawableState, 0) ?: 0
        if (textPaint.color != textColorForState) {
            textPaint.color = textColorForState
            needsInvalidate = true
        }

        val strokeColorForState = strokeColor?.getColorForState(drawableState, 0) ?: 0
        if (strokePaint.color != strokeColorForState) {
            strokePaint.color = strokeColorForState
            needsInvalidate = true
        }

        if (needsInvalidate) invalidate()
    }
}
