/*
 * Draws an endlessly looping bar animation through BarIndicatorDrawer, fading the view in after a
 * short delay when started and out when stopped. A ValueAnimator supplies the value passed to the
 * drawer on each frame. Its update listener asks for redraws only once the view has been laid out
 * since it was attached. Attaching starts the indicator if the view is visible, and detaching
 * hides it at once. The isActive flag turns repeated start or stop calls into no-ops.
 */
package tv.dratenix.ui.indicator

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator

class BarIndicator(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private val paint = Paint()
    /**
     * Counts linearly from 0 to 1200 every 1500 ms and repeats forever; onDraw reads the current
     * value on each frame.
     */
    private val animator = ValueAnimator.ofInt(0, 1200).apply {
        duration = 1500
        interpolator = LinearInterpolator()
        repeatCount = ValueAnimator.INFINITE
        addUpdateListener {
            // Redraw requests are skipped until onLayout has run since the last attach, because
            // there is nothing meaningful to draw before then.
            if (this@BarIndicator.isLayoutExperienced) {
                postInvalidateOnAnimation()
            }
        }
    }
    private var isActive = false
    private var isLayoutExperienced = false

    init {
        // Drawing stays off until the fade-in actually begins, so an idle indicator never reaches
        // onDraw.
        setWillNotDraw(true)
    }

    override fun onDraw(canvas: Canvas) {
        (animator.animatedValue as? Int)?.let {
            // The drawer gets the full canvas bounds plus the animator's current value widened to
            // Long.
            BarIndicatorDrawer.draw(canvas, 0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), it.toLong(), paint)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        if (visibility == VISIBLE) {
            start()
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        isLayoutExperienced = true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        isLayoutExperienced = false
        // Detaching hides the view and ends the animator without a fade, since a fade would not be
        // seen.
        stopImmediate()
    }

    fun start() {
        if (isActive) {
            return
        }

        isActive = true

        // Cancelling first drops a pending fade-out, whose end action would otherwise hide the
        // view and end the animator after this start.
        animate().cancel()
        alpha = 0f

        // Because of the 500 ms delay, a stop() inside that window cancels this animation before
        // its start action runs, so nothing is ever shown.
        animate()
                .setDuration(300)
                .alpha(1f)
                .setInterpolator(DecelerateInterpolator())
                .setStartDelay(500)
                .withStartAction {
                    setWillNotDraw(false)
                    visibility = VISIBLE
                    animator.start()
                }
    }

    private fun stopImmediate() {
        if (!isActive) {
            return
        }

        isActive = false

        animate().cancel()
        visibility = INVISIBLE
        animator.end()
    }

    fun stop() {
        if (!isActive) {
            return
        }

        isActive = false

        animate().cancel()

        // Fades out over 300 ms, and only then hides the view, stops the animator and turns
        // drawing off again.
        animate()
                .setDuration(300)
                .alpha(0f)
                .setInterpolator(DecelerateInterpolator())
                .setStartDelay(0)
                .withEndAction {
                    visibility = INVISIBLE
                    animator.end()
                    setWillNotDraw(true)
                }
    }
}
