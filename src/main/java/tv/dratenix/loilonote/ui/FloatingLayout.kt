/*
 * Provides a frame layout that a CoordinatorLayout shifts upward while a Snackbar overlaps it. The
 * attached Behavior computes the needed offset from the overlapping Snackbars and records it in
 * targetTranslateY. It returns early when that offset is unchanged. Large moves are animated and
 * small ones are applied at once. When a Snackbar is removed, the layout animates back to 0. State
 * restore resets the offset, and detaching cancels any running animation.
 */
package tv.dratenix.loilonote.ui

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.os.Parcelable
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.v4.view.animation.FastOutSlowInInterpolator
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

@CoordinatorLayout.DefaultBehavior(FloatingLayout.Behavior::class)
class FloatingLayout : FrameLayout {
    /**
     * The offset last chosen by Behavior. Comparing against it skips work when the Snackbar has
     * not moved the target.
     */
    private var targetTranslateY = 0f

    /**
     * Lets children draw outside the bounds and padding while the layout is translated.
     */
    constructor(context: Context?)                                          : super(context) { clipChildren = false; clipToPadding = false }
    constructor(context: Context?, attrs: AttributeSet?)                    : super(context, attrs) { clipChildren = false; clipToPadding = false }
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { clipChildren = false; clipToPadding = false }
    @TargetApi(21)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) { clipChildren = false; clipToPadding = false }

    override fun onRestoreInstanceState(state: Parcelable?) {
        super.onRestoreInstanceState(state)

        // Returns to the unshifted position. onDependentViewChanged sets the offset again if a
        // Snackbar still overlaps.
        targetTranslateY = 0f
        translationY = targetTranslateY
    }

    override fun onDetachedFromWindow() {
        // The animation is cancelled before super so that nothing keeps moving a detached view.
        animate().cancel()

        super.onDetachedFromWindow()
    }

    class Behavior : CoordinatorLayout.Behavior<FloatingLayout>() {
        companion object {
            /**
             * When false, layoutDependsOn always returns false, so this layout is never moved.
             */
            val SNACKBAR_BEHAVIOR_ENABLED = Build.VERSION.SDK_INT >= 11
        }

        override fun layoutDependsOn(parent: CoordinatorLayout, child: FloatingLayout, dependency: View): Boolean {
            return SNACKBAR_BEHAVIOR_ENABLED && dependency is Snackbar.SnackbarLayout
        }

        override fun onDependentViewChanged(parent: CoordinatorLayout, child: FloatingLayout, dependency: View): Boolean {
            if (dependency !is Snackbar.SnackbarLayout) return false

            child.let { c ->
                val targetTranslateY = getTranslationYForSnackbar(parent, c)

                // An unchanged target means nothing to do, and a running animation toward it is
                // left alone.
                if (targetTranslateY == c.targetTranslateY) return false
                c.targetTranslateY = targetTranslateY

                // オブジェクトのアニメーションを止める
                c.animate().cancel()

                // 移動量が大きい場合はアニメーションで移動し、小さい場合は瞬時に移動を完了させます。
                if (Math.abs(c.translationY - targetTranslateY) > c.height * 0.667f) {
                    c.animate().interpolator = FastOutSlowInInterpolator()
                    c.animate().translationY(targetTranslateY)
                } else {
                    c.translationY = targetTranslateY
                }
            }

            // Returning false tells CoordinatorLayout that this child's own position or size was
            // not changed.
            return false
        }

        override fun onDependentViewRemoved(parent: CoordinatorLayout, child: FloatingLayout, dependency: View) {
            if (dependency !is Snackbar.SnackbarLayout) return

            // An animation back is started only if an offset was in effect.
            if (child.targetTranslateY != 0f) {
                child.targetTranslateY = 0f
                child.animate().cancel()
                child.animate().interpolator = FastOutSlowInInterpolator()
                child.animate().translationY(0f)
            }
        }

        /**
         * Takes the most negative translationY minus height across overlapping Snackbars. For
         * example, height 144 at translationY 0 gives -144, and while sliding in at translationY
         * 72 it gives -72. Starting from 0 means the result is never positive.
         */
        private fun getTranslationYForSnackbar(parent: CoordinatorLayout, child: FloatingLayout): Float {
            var minOffset = 0f
            val dependencies = parent.getDependencies(child)
            for (i in 0..dependencies.size - 1) {
                val dependency = dependencies[i]
                if (dependency is Snackbar.SnackbarLayout && parent.doViewsOverlap(child, dependency)) {
                    minOffset = Math.min(minOffset, dependency.translationY - dependency.height)
                }
            }

            return minOffset
        }
    }
}
