/*
 * Draws possibly multi-line text inside its bounds, each line centred on the widest one, with an
 * optional stroked outline painted before the fill. A change of bounds or text runs
 * updateTransform, which measures the text and stores a translation and a scale. Text that fits is
 * centred at scale 1; otherwise it is scaled into the rectangle from Math2D.uniformRect. draw
 * applies that transform, picks normal or pressed colours from the state tracked in onStateChange,
 * and multiplies each colour's alpha by the stored alpha factors.
 */
package tv.dratenix.loilonote.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable

import tv.dratenix.utils.Math2D

class TextDrawable(text: String, color: Int, pressedColor: Int, fontSize: Float, outlineDrawing: Boolean, outlineStrokeWidth: Float, outlineColor: Int, outlinePressedColor: Int, outlineAlpha: Float, disableDisableIntrinsicSize: Boolean) : Drawable() {
    private val pressedColor: Int
    private val fontSize: Float
    private val outlineColor: Int
    private val outlinePressedColor: Int
    private val disableDisableIntrinsicSize: Boolean
    var text: String
        private set
    private val paint: Paint
    private val outlinePaint: Paint?
    var translateX = 0f
    var translateY = 0f
    var scaleX = 1f
    var scaleY = 1f
    private var color = 0
    private var pressed = false
    /**
     * Factors in 0..255 multiplied into the colour alpha at draw time; setAlpha overwrites both,
     * and the outline one starts from the constructor's outlineAlpha.
     */
    private var fillAlpha = 255
    private var outlineAlphaValue = 255

    /**
     * Returns true only when the text changed; the transform is recomputed only if bounds are
     * already set, otherwise the next onBoundsChange computes it.
     */
    fun updateText(value: String): Boolean {
        if (this.text != value) {
            this.text = value
            val bounds: Rect = getBounds()
            if (!bounds.isEmpty()) {
                updateTransform(getBounds())
            }
            invalidateSelf()
            return true
        }
        return false
    }

    fun setTextColor(color: Int) {
        if (this.color != color) {
            this.color = color
            invalidateSelf()
        }
    }

    // Length of the line starting at start, including its line break.
    private fun breakText(text: String, start: Int): Int {
        val idx: Int = text.indexOf('\n', start)
        return if (idx >= 0) idx + 1 - start else text.length - start
    }

    /**
     * Fills destSize with the widest line's width and lineHeight times the line count, and returns
     * that count. For "ab\ncd" there are two lines, so y is 2 × lineHeight; a trailing newline
     * adds no line, and empty text gives 0 × 0, which callers handle separately. Widths include
     * each line's break character.
     */
    private fun measureText(paint: Paint, text: String, destSize: PointF): Int {
        val lineHeight: Float = paint.getFontMetrics().descent - paint.getFontMetrics().ascent
        val length: Int = text.length
        var n = 0
        var width = 0f
        var e: Int = 0
        while (e < length) {
            val c: Int = e + breakText(text, e)
            val w: Float = paint.measureText(text, e, c)
            width = Math.max(width, w)
            n++
            e = c
        }
        destSize.x = width
        destSize.y = lineHeight * n
        return n
    }

    /**
     * Baselines sit at lineHeight × n from the origin, so the caller's translation must add the
     * ascent to place the first line.
     */
    private fun drawText(canvas: Canvas, paint: Paint, text: String) {
        val size = PointF()
        measureText(paint, text, size)
        val lineHeight: Float = paint.getFontMetrics().descent - paint.getFontMetrics().ascent
        val length: Int = text.length
        var n = 0
        var e: Int = 0
        while (e < length) {
            val c: Int = e + breakText(text, e)
            // Drops the line ending before drawing; since lines split only at '\n', a lone
            // trailing '\r' can only end the last line.
            val excepNewLineLength: Int = (if (text.substring(e, c).endsWith("\r\n")) c - 2 else if (text.substring(e, c).endsWith("\n")) c - 1 else if (text.substring(e, c).endsWith("\r")) c - 1 else c)
            // Skips empty lines such as the middle of "a\n\nb" but still advances n so later lines
            // keep their slot.
            if (e < excepNewLineLength) {
                val textWidth: Float = paint.measureText(text, e, excepNewLineLength)
                // The x position centres this line within the widest line's width.
                canvas.drawText(text, e, excepNewLineLength, size.x * 0.5f - textWidth * 0.5f, lineHeight * n, paint)
            }
            n++
            e = c
        }
    }

    /**
     * Measured text size with a width of at least 1; empty text yields 1 by one line height, so it
     * still reserves one line.
     */
    val desiredSize: PointF
        get() {
            if (text.length == 0) {
                val lineHeight: Float = paint.getFontMetrics().descent - paint.getFontMetrics().ascent
                return PointF(1f, lineHeight)
            } else {
                val result = PointF()
                measureText(paint, text, result)
                result.x = Math.max(result.x, 1f)
                return result
            }
        }

    /**
     * -1 tells callers there is no intrinsic size when disableDisableIntrinsicSize is set.
     */
    override fun getIntrinsicWidth(): Int {
        return if (disableDisableIntrinsicSize) -1 else Math.round(desiredSize.x)
    }

    override fun getIntrinsicHeight(): Int {
        return if (disableDisableIntrinsicSize) -1 else Math.round(desiredSize.y)
    }

    /**
     * Returning true makes the framework call onStateChange, which tracks the pressed state.
     */
    override fun isStateful(): Boolean {
        return true
    }

    private fun updateTransform(bounds: Rect) {
        if (text.length == 0) {
            scaleY = 1f
            scaleX = scaleY
            translateY = 0f
            translateX = translateY
        } else {
            val textSize = PointF()
            measureText(paint, text, textSize)
            val newRect: RectF = Math2D.uniformRect(textSize.x, textSize.y, bounds.left.toFloat(), bounds.top.toFloat(), bounds.width().toFloat(), bounds.height().toFloat())
            // Scales only when the rectangle from Math2D.uniformRect is narrower than the text,
            // using its width and height ratios, with the ascent scaled by scaleY as the baseline
            // offset. Otherwise the text block is centred in bounds at scale 1, and -ascent moves
            // from the block's top to the first baseline.
            if (newRect.width() < textSize.x) {
                scaleX = newRect.width() / textSize.x
                scaleY = newRect.height() / textSize.y
                translateX = newRect.left
                translateY = -paint.getFontMetrics().ascent * scaleY + newRect.top
            } else {
                scaleY = 1f
                scaleX = scaleY
                translateX = bounds.left + bounds.width() * 0.5f - textSize.x * 0.5f
                translateY = bounds.top + bounds.height() * 0.5f - textSize.y * 0.5f - paint.getFontMetrics().ascent
            }
        }
        invalidateSelf()
    }

    override fun onBoundsChange(bounds: Rect) {
        updateTransform(bounds)
    }

    override fun draw(canvas: Canvas) {
        if (text.length == 0) {
            return
        }
        // Restoring in finally keeps this transform off the caller's canvas even if drawing
        // throws.
        val save: Int = canvas.save()
        try {
            canvas.translate(translateX, translateY)
            canvas.scale(scaleX, scaleY)
            if (outlinePaint != null) {
                if (pressed) outlinePaint.setColor(outlinePressedColor) else outlinePaint.setColor(outlineColor)
                // setColor resets alpha to the colour's own, so this multiply does not compound
                // across draws; a colour alpha of 255 with a factor of 128 draws at 128.
                outlinePaint.setAlpha(outlinePaint.getAlpha() * outlineAlphaValue / 255)
                drawText(canvas, outlinePaint, text)
            }
            if (pressed) paint.setColor(pressedColor) else paint.setColor(color)
            paint.setAlpha(paint.getAlpha() * fillAlpha / 255)
            drawText(canvas, paint, text)
        } finally {
            canvas.restoreToCount(save)
        }
    }

    override fun setAlpha(alpha: Int) {
        fillAlpha = alpha
        outlineAlphaValue = alpha
        paint.setAlpha(alpha)
        if (outlinePaint != null) {
            outlinePaint.setAlpha(alpha)
        }
        invalidateSelf()
    }

    /**
     * Reads the fill paint's current alpha, which draw leaves at the last drawn value, and only
     * when no Xfermode is set.
     */
    override fun getOpacity(): Int {
        if (paint.getXfermode() == null) {
            val a: Int = paint.getAlpha()
            if (a == 0) return PixelFormat.TRANSPARENT
            if (a == 255) return PixelFormat.OPAQUE
        }
        return PixelFormat.TRANSLUCENT
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.setColorFilter(colorFilter)
        if (outlinePaint != null) {
            outlinePaint.setColorFilter(colorFilter)
        }
        invalidateSelf()
    }

    /**
     * A null state leaves pressed unchanged; the drawable redraws only when pressed flips, and the
     * return value comes from the superclass, not from that change.
     */
    override fun onStateChange(state: IntArray?): Boolean {
        if (state != null) {
            val wasPressed: Boolean = pressed
            pressed = false
            for (a: Int in state) {
                if (a == android.R.attr.state_pressed) {
                    pressed = true
                    break
                }
            }
            if (wasPressed != pressed) invalidateSelf()
        }
        return super.onStateChange(state)
    }

    init {
        this.color = color
        this.pressedColor = pressedColor
        this.fontSize = fontSize
        this.outlineColor = outlineColor
        this.outlinePressedColor = outlinePressedColor
        this.disableDisableIntrinsicSize = disableDisableIntrinsicSize
        this.text = text
        paint = Paint()
        paint.setAntiAlias(true)
        paint.setStyle(Paint.Style.FILL)
        paint.setTextSize(this.fontSize)
        if (outlineDrawing) {
            val outline = Paint()
            outline.setAntiAlias(true)
            outline.setStyle(Paint.Style.STROKE)
            outline.setStrokeWidth(outlineStrokeWidth)
            outline.setTextSize(this.fontSize)
            // Converts the 0..1 fraction to 0..255 with clamping; 0.5 becomes 128.
            outlineAlphaValue = Math.min(255, Math.max(0, Math.round(255 * outlineAlpha)))
            outline.setAlpha(outlineAlphaValue)
            outlinePaint = outline
        } else outlinePaint = null
    }
}
