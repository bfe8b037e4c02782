/*
 * Animates eight coloured dots orbiting the centre of the view. Each dot has its own endlessly
 * repeating ObjectAnimator that writes a point on the unit circle into the dot's x and y. onDraw
 * scales that point by an orbit radius chosen so every dot stays inside the smaller half-dimension
 * of the view. start and stop fade the whole view in and out, starting the dot animators when the
 * fade-in begins and ending them when the fade-out finishes. Detaching ends the animators at once,
 * and animator redraw requests are ignored until the view has been laid out since attaching.
 */
package tv.dratenix.ui.indicator

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.TypeEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class CircleIndicator(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private var isActive = false
    private var isLayoutExperienced = false
    private val paint = Paint().apply {
        isAntiAlias = true
    }

    /**
     * Each entry gives colour, radius in dp, starting phase in radians and angular speed in
     * radians per second. For example, 1.25π rad/s makes one lap in 1600 ms.
     */
    private var circles = listOf(
        Circle(Color.argb(204, 0, 192, 108), 10, 0, 1.25 * Math.PI),
        Circle(Color.argb(204, 255, 0, 60), 10, 5, 1.75 * Math.PI),
        Circle(Color.argb(204, 250, 190, 40), 10, 3, 1.0 * Math.PI),
        Circle(Color.argb(204, 0, 192, 108), 6, 0, 1.6 * Math.PI),
        Circle(Color.argb(204, 255, 0, 60), 6, 1, 1.4 * Math.PI),
        Circle(Color.argb(204, 250, 190, 40), 6, 2, 1.7 * Math.PI),
        Circle(Color.argb(204, 136, 0, 193), 6, 3, 1.2 * Math.PI),
        Circle(Color.argb(204, 0, 136, 193), 6, 4, 1.35 * Math.PI)
    )

    init {
        setWillNotDraw(true)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        if (visibility == VISIBLE) {
            start()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        isLayoutExperienced = false
        stopImmediate()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        isLayoutExperienced = true
    }

    override fun onDraw(canvas: Canvas) {
        val originX = width.toFloat() / 2f
        val originY = height.toFloat() / 2f
        // areaR is the largest radius that fits the view; a 100×60 px view gives 30.
        val areaR = min(originX, originY)

        canvas.save()

        for (circle in circles) {
            paint.color = circle.color
            val density = context.resources.displayMetrics.density
            val circleR = density * circle.radius
            // Subtracting the dot radius keeps the whole dot inside the view. With density 2, a
            // radius-10 dot is 20 px, so in a 100×60 view it orbits at 10 px from the centre.
            val orbitR = areaR - circleR
            val centerX = originX + orbitR * circle.x
            val centerY = originY + orbitR * circle.y
            canvas.save()
            // Drawing is limited to the dot's bounding square; the inner save/restore undoes that
            // clip before the next dot.
            canvas.clipRect(centerX - circleR, centerY - circleR, centerX + circleR, centerY + circleR)
            canvas.drawCircle(centerX, centerY, circleR, paint)
            canvas.restore()
        }

        canvas.restore()
    }

    fun start() {
        if (isActive) {
            return
        }

        isActive = true

        // Cancelling drops any running fade-out, so its end action cannot end the animators after
        // this start.
        animate().cancel()

        alpha = 0f
        animate()
                .setDuration(300)
                .alpha(1f)
                .setInterpolator(DecelerateInterpolator())
                .setStartDelay(DELAY_MILLS)
                .withStartAction {
                    // The dot animators start only when the fade-in starts, so a stop() during the
                    // 500 ms delay means they never run.
                    setWillNotDraw(false)

                    for (circle in circles) {
                        circle.animator.start()
                    }

                    visibility = VISIBLE
                }
    }

    private fun stopImmediate() {
        if (!isActive) {
            return
        }

        isActive = false

        animate().cancel()
        visibility = INVISIBLE

        for (circle in circles) {
            circle.animator.end()
        }

        // Turns drawing off again so the hidden view skips onDraw.
        setWillNotDraw(true)
    }

    fun stop() {
        if (!isActive) {
            return
        }

        isActive = false

        animate().cancel()

        animate()
                .setDuration(300)
                .alpha(0f)
                .setInterpolator(DecelerateInterpolator())
                .setStartDelay(0)
                .withEndAction {
                    visibility = INVISIBLE

                    for (circle in circles) {
                        circle.animator.end()
                    }

                    setWillNotDraw(true)
                }
    }

    /**
     * The animator writes to x and y through their generated setters, using the property names "x"
     * and "y". They always hold a point on the unit circle that onDraw then scales.
     */
    private inner class Circle(val color: Int, val radius: Int, val start: Int, speed: Double) {
        var x = 0f
        var y = 0f
        val PI_2 = (2.0 * Math.PI).toFloat()
        val animator = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofObject("x", object : TypeEvaluator<Float> {
                    override fun evaluate(fraction: Float, startValue: Float?, endValue: Float?): Float {
                        // Both evaluators ignore the given start and end values (PI_2 and 0f).
                        // They compute cos or sin of the start phase plus the fraction of a full
                        // turn, so each cycle traces the circle once from angle start.
                        return cos(start + fraction * PI_2)
                    }
                }, PI_2, 0f),
                PropertyValuesHolder.ofObject("y", object : TypeEvaluator<Float> {
                    override fun evaluate(fraction: Float, startValue: Float?, endValue: Float?): Float {
                        return sin(start + fraction * PI_2)
                    }
                }, PI_2, 0f)).apply {
            repeatCount = ValueAnimator.INFINITE
            // One cycle is the time for a full turn, 2π divided by speed, in milliseconds; a speed
            // of 1.0π gives 2000 ms.
            duration = (PI_2.toDouble() / speed * 1000.0).toLong()
            interpolator = LinearInterpolator()
            addUpdateListener {
                // As with the view's other redraws, invalidation waits until the view has been
                // laid out since attaching.
                if (this@CircleIndicator.isLayoutExperienced) {
                    postInvalidateOnAnimation()
                }
            }
        }
    }

    companion object {
        private const val DELAY_MILLS = 500L
    }
}
