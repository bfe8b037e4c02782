/*
 * Shows each child as a message that slides up from below the layout into the centre, waits, then
 * slides out above the top while fading. Layout places each visible child just below its centred
 * spot and records that spot in its LayoutParams. The first draw then builds the AnimatorSet and
 * runs show() for a fresh run, or resumeShow() when animationStartedTime was already set. Once the
 * set exists, onLayout stops repositioning children, so layout passes cannot reset animated
 * positions.
 */
package tv.dratenix.loilonote.ui

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.TargetApi
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import tv.dratenix.support.LoiLog

class SlideUpThroughLayout : android.view.ViewGroup {
	constructor(context: Context?) : super(context) {}

	constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {}

	constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {}

	/**
	 * Length of each slide and fade animation, in milliseconds.
	 */
	val slideDuration = 500.toLong()
	/**
	 * Delay before the exit slide and fade begin, in milliseconds.
	 */
	val showMessageDuration = 2000.toLong()
	/**
	 * Stays null until the first dispatchDraw; once set, it also tells onLayout to leave children
	 * alone.
	 */
	var animators: AnimatorSet? = null

	/**
	 * Called from the set's onAnimationEnd, whether the run came from show() or resumeShow().
	 */
	var onEnd: (() -> Unit)? = null

	/**
	 * 0 means the run has not started; show() sets it when the set starts, or a caller sets it
	 * before the first draw to force resumeShow().
	 */
	var animationStartedTime: Long = 0L

	/**
	 * True before the start, or while less than 2500 ms have passed since it; for example, started
	 * 1000 ms ago gives true, 3000 ms ago gives false.
	 */
	val needResume: Boolean
		get() {
			if (animationStartedTime == 0.toLong()) {
				return true
			}

			val consumedTime = System.currentTimeMillis() - animationStartedTime

			return consumedTime < showMessageDuration + slideDuration
		}

	/**
	 * Children are measured only to gather their measured state; this layout's own size comes from
	 * the incoming specs, never from the children.
	 */
	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		var childState = 0

		if (childCount - 1 >= 0) {
			for (i in 0..(childCount - 1)) {
				val child = getChildAt(i)

				if (child.visibility != View.GONE) {
					measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
					childState = combineMeasuredStates(childState, child.measuredState)
				}
			}
		}

		var maxWidth = MeasureSpec.getSize(widthMeasureSpec)
		var maxHeight = MeasureSpec.getSize(heightMeasureSpec)

		// Raises each size to the suggested minimum if the spec is smaller.
		maxWidth = Math.max(maxWidth, suggestedMinimumWidth)
		maxHeight = Math.max(maxHeight, suggestedMinimumHeight)

		// The height state is shifted so resolveSizeAndState reads the height bits of the combined
		// child state.
		setMeasuredDimension(
			View.resolveSizeAndState(maxWidth, widthMeasureSpec, childState),
			View.resolveSizeAndState(maxHeight, heightMeasureSpec, childState shl View.MEASURED_HEIGHT_STATE_SHIFT))
	}

	override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
		// Children are being animated by the set, and a layout pass would move them back below the
		// view.
		if (this.animators != null) {
			return
		}

		val height = b - t

		val parentLeft = paddingLeft
		val parentWidth = r - l - paddingRight

		val parentTop = paddingTop
		val parentHeight = height - paddingBottom

		val width = parentWidth - parentLeft
		val hcenterWidth = parentHeight - parentTop

		val count = childCount

		for (i in 0..(count - 1)) {
			val child = getChildAt(i)
			if (child.visibility != View.GONE) {
				val lp = child.layoutParams as? LayoutParams ?: continue

				val leftMargin = lp.leftMargin
				val topMargin = lp.topMargin
				val rightMargin = lp.rightMargin
				val bottomMargin = lp.bottomMargin

				val childWidth = child.measuredWidth
				val childHeight = child.measuredHeight

				// Centres the margin box in the padded area; with width 800, a child 200 wide and
				// no margins, the left edge is 0 + (800 - 200) / 2 = 300.
				val childLeft = parentLeft + leftMargin + (width - (childWidth + leftMargin + rightMargin)) / 2
				val childTop = parentTop + topMargin + (hcenterWidth - (childHeight + topMargin + bottomMargin)) / 2
				val childRight = childLeft + childWidth
				val childBottom = childTop + childHeight

				// show() and resumeShow() read these centred bounds to compute their target
				// positions.
				lp.neutralBounds.set(childLeft, childTop, childRight, childBottom)

				// Place the child below the visible area so it can slide up into the center
				val moveDistance = height / 2 + lp.neutralBounds.height() / 2
				// With height 1000 and a child 200 tall, the neutral top is 400 and moveDistance
				// is 600, so the child's top sits at 1000, the bottom edge.
				child.layout(childLeft, childTop + moveDistance, childRight, childBottom + moveDistance)
			}
		}
	}

	override fun dispatchDraw(canvas: Canvas?) {
		super.dispatchDraw(canvas)

		// Runs once; later draws find the set already built.
		if (this.animators == null) {
			this.animators = AnimatorSet()

			if (animationStartedTime == 0.toLong()) {
				show()
			}
			else {
				resumeShow()
			}
		}
	}

	private fun show() {
		val count = childCount

		if (count == 0) {
			LoiLog.w("Have no child")
			return
		}

		for (i in 0..(count - 1)) {
			val child = getChildAt(i)

			if (child.visibility == View.GONE) {
				LoiLog.w("This child's visibility is GONE : ${child}")
				continue
			}

			val lp = child.layoutParams as? LayoutParams ?: continue

			// With height 1000 and a child 200 tall, the centre target is y 400 and the exit
			// target is y -200, fully above the top.
			val centeredY = (height / 2 - lp.neutralBounds.height() / 2).toFloat()
			val aboveTopY = (-lp.neutralBounds.height()).toFloat()

			// Per child, the slide down plays first, then the slide up and the fade start
			// together, each waiting showMessageDuration after it. All children join one set.
			ObjectAnimator.ofFloat(child, "y", centeredY).also {
				it.duration = slideDuration
				it.interpolator = DecelerateInterpolator(3.5f)
			}.let { down ->
				ObjectAnimator.ofFloat(child, "y", aboveTopY).also {
					it.duration = slideDuration
					it.startDelay = showMessageDuration
					it.interpolator = AccelerateInterpolator(3.5f)
				}.let { up ->
					ObjectAnimator.ofFloat(child, "alpha", 0.0f).also {
						it.duration = slideDuration
						it.startDelay = showMessageDuration
						it.interpolator = AccelerateInterpolator(2f)
					}.let { fadeOut ->
						animators?.play(up)?.with(fadeOut)?.after(down)
					}
				}
			}
		}

		// Records the real start time so needResume and a saved state can measure elapsed time.
		this.animators?.addListener(object : Animator.AnimatorListener {
			override fun onAnimationStart(animator: Animator?) {
				animationStartedTime = System.currentTimeMillis()
			}

			override fun onAnimationEnd(animator: Animator?) {
				onEnd?.invoke()
			}

			override fun onAnimationCancel(animator: Animator?) {}

			override fun onAnimationRepeat(animator: Animator?) {}
		})

		this.animators?.start()
	}

	/**
	 * Stops every child animation in the set; a running set reports its end to listeners, which
	 * can trigger onEnd.
	 */
	fun cancel() {
		this.animators?.cancel()
	}

	private fun resumeShow() {
		val count = childCount

		if (count == 0) {
			LoiLog.w("Have no child")
			return
		}

		for (i in 0..(count - 1)) {
			val child = getChildAt(i)

			if (child.visibility == View.GONE) {
				LoiLog.w("This child's visibility is GONE : ${child}")
				continue
			}

			val lp = child.layoutParams as? LayoutParams ?: continue

			val centeredY = (height / 2 - lp.neutralBounds.height() / 2)
			val aboveTopY = -lp.neutralBounds.height()

			// Skips the slide-in by placing the child directly at the centre. The bottom edge is
			// taken from measuredHeight.
			child.layout(lp.neutralBounds.left, centeredY, lp.neutralBounds.right, centeredY + child.measuredHeight)

			// The exit still waits the full showMessageDuration, whatever time had already passed
			// before the restore.
			ObjectAnimator.ofFloat(child, "y", aboveTopY.toFloat()).also {
				it.duration = slideDuration
				it.startDelay = showMessageDuration
				it.interpolator = AccelerateInterpolator(3.5f)
			}.let { moveUpAnimation ->
				ObjectAnimator.ofFloat(child, "alpha", 0.0f).also {
					it.duration = slideDuration
					it.startDelay = showMessageDuration
					it.interpolator = AccelerateInterpolator(2f)
				}.let { fadeOut ->
					animators?.play(moveUpAnimation)?.with(fadeOut)
				}
			}
		}

		// No start time is recorded here, so animationStartedTime keeps the value given before the
		// draw.
		this.animators?.addListener(object : Animator.AnimatorListener {
			override fun onAnimationStart(animator: Animator?) {}

			override fun onAnimationEnd(animator: Animator?) {
				onEnd?.invoke()
			}

			override fun onAnimationCancel(animator: Animator?) {}

			override fun onAnimationRepeat(animator: Animator?) {}
		})

		this.animators?.start()
	}

	/**
	 * Children added without params get wrap-content params of this type, so each has
	 * neutralBounds.
	 */
	override fun generateDefaultLayoutParams(): android.view.ViewGroup.LayoutParams {
		return LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
	}

	override fun generateLayoutParams(attrs: AttributeSet?): android.view.ViewGroup.LayoutParams {
		return LayoutParams(this.context, attrs)
	}

	override fun generateLayoutParams(p: android.view.ViewGroup.LayoutParams?): android.view.ViewGroup.LayoutParams {
		return LayoutParams(p)
	}

	/**
	 * Returning false makes ViewGroup convert foreign params through generateLayoutParams(p) when
	 * a child is added.
	 */
	override fun checkLayoutParams(p: android.view.ViewGroup.LayoutParams?): Boolean {
		return p is LayoutParams
	}

	class LayoutParams : android.view.ViewGroup.MarginLayoutParams {
		constructor(c: Context?, attrs: AttributeSet?) : super(c, attrs) {}
		constructor(width: Int, height: Int) : super(width, height) {}
		constructor(source: android.view.ViewGroup.LayoutParams?) : super(source) {}
		constructor(source: MarginLayoutParams?) : super(source) {}

		/**
		 * The child's centred rectangle, filled by onLayout; its height drives every slide target.
		 */
		val neutralBounds = Rect()
	}
}
