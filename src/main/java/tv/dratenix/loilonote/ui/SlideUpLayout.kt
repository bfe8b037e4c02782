package tv.dratenix.loilonote.ui

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * A bar whose children slide up from its bottom edge while it is opened and back down out of
 * sight when it is closed. The children move, not the layout, so its own translation stays free
 * for whoever shifts the bar.
 */
open class SlideUpLayout : FrameLayout {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private var animator: Animator? = null

    var isOpened: Boolean = false
        set(value) {
            // Setting the same state again does nothing, so a running slide is not restarted.
            if (field == value) return
            field = value
            // A slide under way stops where it is. With only one value given, each new animator
            // starts from the child's current translation.
            animator?.cancel()
            animator = AnimatorSet().apply {
                playTogether((0 until childCount).map {
                    ObjectAnimator.ofFloat(getChildAt(it), View.TRANSLATION_Y, closedOffset())
                })
                duration = SLIDE_DURATION
                start()
            }
        }

    /**
     * Closed means shifted down by the layout's full height, just out of its bounds. Before the
     * first layout the height is 0, and onLayout sets the offset later.
     */
    private fun closedOffset(): Float = if (isOpened) 0f else height.toFloat()

    /**
     * Children laid out while no slide runs are put where the current state has them.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // During a slide the animator owns the translations; setting them here would make the
        // children jump.
        if (animator?.isRunning == true) return
        for (i in 0 until childCount) {
            getChildAt(i).translationY = closedOffset()
        }
    }

    companion object {
        private const val SLIDE_DURATION = 250L
    }
}
