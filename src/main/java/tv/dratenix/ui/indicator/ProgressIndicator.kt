/*
 * Draws a horizontal progress bar: a grey background across the full width and a blue fill from
 * the left edge. The fill's width is the progress fraction of the view width, and setting progress
 * clamps the value and schedules a redraw.
 */
package tv.dratenix.ui.indicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class ProgressIndicator(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private val paint = Paint().apply {
        style = Paint.Style.FILL
    }
    var progress: Float = 0f
        set(value) {
            // An unchanged value returns early and does not request another frame.
            if (value == field) {
                return
            }

            // Values are clamped to the 0..1 range, so 1.4 is stored as 1 and -0.2 as 0.
            field = if (value < 0) {
                0f
            } else if (value > 1) {
                1f
            } else {
                value
            }
            postInvalidateOnAnimation()
        }
    private val FILL_COLOR = Color.rgb(80, 168, 194)
    private val BACKGROUND_COLOR = Color.rgb(204, 204, 204)

    override fun onDraw(canvas: Canvas) {
        val areaW = canvas.width.toFloat()
        val areaH = canvas.height.toFloat()

        canvas.save()

        // background
        paint.color = BACKGROUND_COLOR
        canvas.drawRect(0f, 0f, areaW, areaH, paint)

        // fill
        val progressLength = areaW * progress
        paint.color = FILL_COLOR
        canvas.drawRect(0f, 0f, progressLength, areaH, paint)

        canvas.restore()
    }
}
