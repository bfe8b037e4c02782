/*
 * Blinks a view by animating its alpha with one looping animator. The animator runs only while the
 * view is attached and visible; detaching or hiding cancels it, and showing it again restarts it.
 */
package tv.dratenix.loilonote.ui

import android.animation.ValueAnimator
import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateInterpolator

class AlphaAnimationView : View {
	private var animator: ValueAnimator? = null

	/**
	 * The animator is built on first use and then cached, so start and stop always act on the same
	 * instance. Each cycle accelerates from 1 to 0 over 1000 ms and repeats forever.
	 */
	private fun ensureAnimator() = animator ?: ValueAnimator.ofFloat(1f, 0f).apply {
		duration = 1000
		interpolator = AccelerateInterpolator()
		repeatCount = ValueAnimator.INFINITE

		addUpdateListener {
			// A non-Float value counts as 0. For example, a value of 1 gives alpha 1, 0.7 gives
			// 0.5, and 0.4 or lower gives 0.
			val value = (animatedValue as? Float) ?: 0f
			// Visible only while the animated value is above 0.4
			alpha = (value / 0.6f - 0.6666666f).coerceAtLeast(0f)
		}
	}.also {
		animator = it
	}

	constructor(context: Context?) : super(context)

	constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

	constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()

		if (visibility == View.VISIBLE) {
			startAlphaAnimation()
		}
	}

	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()

		stopAlphaAnimation()
	}

	override fun onVisibilityChanged(changedView: View?, visibility: Int) {
		super.onVisibilityChanged(changedView, visibility)

		if (visibility == View.VISIBLE) {
			startAlphaAnimation()
		} else {
			stopAlphaAnimation()
		}
	}

	fun startAlphaAnimation() {
		ensureAnimator().start()
	}

	fun stopAlphaAnimation() {
		// Does nothing if the animator was never created.
		animator?.cancel()
	}
}
