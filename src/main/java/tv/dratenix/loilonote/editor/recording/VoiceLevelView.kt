/*
 * Draws a horizontal input-level meter of 20 blocks. setPeakLevel converts a linear amplitude to
 * decibels and requests a redraw only when the value changes. onDraw then fills blocks from the
 * left: green first, yellow past the caution block and red past the warning block. The decibel
 * value in dBSPL is the only state the two methods share. A grid of dividers and a border are
 * drawn over the fill on every pass.
 */
package tv.dratenix.loilonote.editor.recording

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import tv.dratenix.loilonote.R

/**
 * 録音時の入力音量を可視化します。
 */
class VoiceLevelView : View {
    companion object {
        /**
         * BASE_VALUE is 10^-4.95, so toSpl maps a level of 1.0 to 20 × 4.95 = 99 dB, the top of
         * the scale.
         */
        private var BASE_VALUE: Double = Math.pow(10.0, -1.0) / Math.pow(10.0, 3.95)

        private var BLOCK_COUNT = 20
        private var LOWER_LIMIT_DB = 30f
        private var HIGHER_LIMIT_DB = 99f
        /**
         * 69 dB spread over 20 blocks gives 3.45 dB per block.
         */
        private val BLOCK_DB = (HIGHER_LIMIT_DB - LOWER_LIMIT_DB) / BLOCK_COUNT.toFloat()
        private var CAUTION_DB = 65f
        /**
         * ceil(35 / 3.45) = ceil(10.14) = 11, so yellow starts after block 11.
         */
        private val CAUTION_THRESHOLD_BLOCK_INDEX = Math.ceil((CAUTION_DB - LOWER_LIMIT_DB).toDouble() / BLOCK_DB.toDouble()).toInt()
        private var WARNINGS_DB = 80f
        /**
         * ceil(50 / 3.45) = ceil(14.49) = 15, so red starts after block 15.
         */
        private val WARNINGS_THRESHOLD_BLOCK_INDEX = Math.ceil((WARNINGS_DB - LOWER_LIMIT_DB).toDouble() / BLOCK_DB.toDouble()).toInt()

        private fun toSpl(level: Float): Float {
            // Levels below the base, including zero, give 0 dB instead of a negative or infinite
            // logarithm.
            if (level < BASE_VALUE) return 0f
            // For example, 0.001 gives 20 × log10(0.001 / 10^-4.95) = 20 × 1.95 = 39 dB.
            return (Math.log10(level.toDouble() / BASE_VALUE) * 20.0).toFloat()
        }
    }

    private var dBSPL = 0f

    /**
     * Property initializers run after the super constructor, so context is already set here.
     */
    private val DIVIDER_WIDTH = context?.resources?.displayMetrics?.density ?: 1f
    private val borderPaint = Paint().apply {
        this.color = Color.WHITE
        this.style = Paint.Style.STROKE
        this.strokeWidth = context.resources.displayMetrics.density
    }
    private val levelPaintGreen = Paint().apply {
        this.color = Color.GREEN
        this.style = Paint.Style.FILL
    }
    private val levelPaintYellow = Paint().apply {
        this.color = Color.YELLOW
        this.style = Paint.Style.FILL
    }
    private val levelPaintRed = Paint().apply {
        this.color = Color.RED
        this.style = Paint.Style.FILL
    }
    private val backgroundColor = ContextCompat.getColor(context, R.color.recording_voice_level_view_background)

    constructor(context: Context?)
            : super(context)
    constructor(context: Context?, attrs: AttributeSet?)
            : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)
    @TargetApi(21)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * 振幅を設定します。
     *
     * @param level 設定する振幅
     */
    fun setPeakLevel(level: Float) {
        val value = toSpl(level)
        // An unchanged value skips invalidate, so repeated equal levels cause no redraw.
        if (dBSPL != value) {
            dBSPL = value
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas?) {
        canvas ?: return
        canvas.drawColor(backgroundColor)

        val width = width.toFloat()
        val height = height.toFloat()
        val blockWidth = width / BLOCK_COUNT.toFloat()

        // At or below 30 dB no fill is drawn, leaving only the background and grid.
        if (dBSPL > LOWER_LIMIT_DB) {
            // For example, 70 dB gives (70 − 30) / 3.45 = 11.59, rounded to 12: green covers
            // blocks 0–11 and yellow covers block 11–12, with no red. Anything above 99 dB is
            // capped at 20 blocks.
            val levelBlockIndex = Math.min(BLOCK_COUNT, Math.round((dBSPL - LOWER_LIMIT_DB) / BLOCK_DB))
            var x = blockWidth * Math.min(levelBlockIndex, CAUTION_THRESHOLD_BLOCK_INDEX)
            canvas.drawRect(0f, 0f, x, height, levelPaintGreen)
            if (levelBlockIndex > CAUTION_THRESHOLD_BLOCK_INDEX) {
                x = blockWidth * Math.min(levelBlockIndex, WARNINGS_THRESHOLD_BLOCK_INDEX)
                canvas.drawRect(
                        blockWidth * CAUTION_THRESHOLD_BLOCK_INDEX,
                        0f,
                        x,
                        height,
                        levelPaintYellow
                )

                if (levelBlockIndex > WARNINGS_THRESHOLD_BLOCK_INDEX) {
                    x = blockWidth * levelBlockIndex
                    canvas.drawRect(
                            blockWidth * WARNINGS_THRESHOLD_BLOCK_INDEX,
                            0f,
                            x,
                            height,
                            levelPaintRed
                    )
                }
            }
        }

        // Insetting by half the stroke keeps the whole border line inside the view bounds.
        val offset = DIVIDER_WIDTH * 0.5f
        // Draws 19 interior dividers, one between each pair of the 20 blocks.
        for (i in 1 until BLOCK_COUNT) {
            val x = blockWidth * i
            canvas.drawLine(x, offset, x, height - offset, borderPaint)
        }
        canvas.drawRect(offset, offset, width - offset, height - offset, borderPaint)
    }
}
