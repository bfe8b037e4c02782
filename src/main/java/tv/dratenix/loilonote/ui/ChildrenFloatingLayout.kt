/*
 * Shifts flagged children of a FrameLayout upward so that a Snackbar in the enclosing
 * CoordinatorLayout does not cover them. CoordinatorLayout calls the nested Behavior when a
 * Snackbar view changes or is removed. The Behavior writes the chosen offset into both the view
 * and the child's LayoutParams.translationY. Keeping that stored copy lets later callbacks skip
 * unchanged offsets, and lets state restore and Snackbar removal reset children. Every constructor
 * turns clipping off, so children moved past the layout's bounds still draw.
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
import android.view.ViewGroup
import android.widget.FrameLayout
import tv.dratenix.loilonote.R

/**
 * Makes CoordinatorLayout use Behavior for this view even without a layout_behavior attribute.
 */
@CoordinatorLayout.DefaultBehavior(ChildrenFloatingLayout.Behavior::class)
class ChildrenFloatingLayout : FrameLayout {

    constructor(context: Context?) : super(context) {
        clipChildren = false
        clipToPadding = false
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        clipChildren = false
        clipToPadding = false
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        clipChildren = false
        clipToPadding = false
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        clipChildren = false
        clipToPadding = false
    }

    /**
     * Default params are of the custom type, so children added without params still pass
     * checkLayoutParams.
     */
    override fun generateDefaultLayoutParams(): FrameLayout.LayoutParams? {
        return LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
    }

    override fun generateLayoutParams(attrs: AttributeSet?): FrameLayout.LayoutParams? {
        return LayoutParams(context, attrs)
    }

    /**
     * Every branch builds the custom LayoutParams, and the smart cast only picks the most specific
     * copy constructor. The new params always start with avoidGettingSnackbar false and
     * translationY 0.
     */
    override fun generateLayoutParams(p: ViewGroup.LayoutParams?): ViewGroup.LayoutParams? {
        return when (p) {
            is FrameLayout.LayoutParams -> LayoutParams(p)
            is ViewGroup.MarginLayoutParams -> LayoutParams(p)
            else -> LayoutParams(p)
        }
    }

    /**
     * Only the custom type is accepted, so any other params are converted through
     * generateLayoutParams before a child is added.
     */
    override fun checkLayoutParams(p: ViewGroup.LayoutParams?): Boolean {
        return p is LayoutParams
    }

    /**
     * Flagged children return to no offset, and the stored value is cleared to match, so the next
     * onDependentViewChanged compares against 0.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        super.onRestoreInstanceState(state)
        for (i in 0..childCount - 1) {
            val view = getChildAt(i)
            val layoutParams = view.layoutParams as? LayoutParams
            if (layoutParams != null && layoutParams.avoidGettingSnackbar) {
                view.translationY = 0f
                layoutParams.translationY = 0f
            }
        }
    }

    /**
     * Stops pending translation animations before detaching, so none keeps driving a detached
     * view.
     */
    override fun onDetachedFromWindow() {
        for (i in 0..childCount - 1) {
            val view = getChildAt(i)
            view.animate().cancel()
        }

        super.onDetachedFromWindow()
    }

    class Behavior : CoordinatorLayout.Behavior<ChildrenFloatingLayout>() {
        companion object {
            /**
             * When this is false, layoutDependsOn never reports a Snackbar, so none of the
             * callbacks below run for one.
             */
            val SNACKBAR_BEHAVIOR_ENABLED: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
        }

        override fun layoutDependsOn(parent: CoordinatorLayout, child: ChildrenFloatingLayout, dependency: View): Boolean {
            return SNACKBAR_BEHAVIOR_ENABLED && dependency is Snackbar.SnackbarLayout
        }

        /**
         * The first pass finds the most negative offset any flagged child needs. The second pass
         * gives that one value to every flagged child so they move together; for example, needs of
         * -120 and -80 both become -120. Returning false reports that the child itself was not
         * relaid out.
         */
        override fun onDependentViewChanged(parent: CoordinatorLayout, child: ChildrenFloatingLayout, dependency: View): Boolean {
            if (dependency !is Snackbar.SnackbarLayout) {
                return false
            }

            // Starting at 0 keeps offsets from ever being positive, and a child that no Snackbar
            // overlaps contributes 0.
            var newTranslationY = 0f
            for (i in 0..child.childCount - 1) {
                val view = child.getChildAt(i)
                val layoutParams = view.layoutParams as? LayoutParams
                if (layoutParams != null && layoutParams.avoidGettingSnackbar) {
                    newTranslationY = Math.min(newTranslationY, getTranslationYForSnackbar(parent, child, view))
                }
            }

            for (i in 0..child.childCount - 1) {
                val view = child.getChildAt(i)
                val layoutParams = view.layoutParams as? LayoutParams
                if (layoutParams != null && layoutParams.avoidGettingSnackbar) {
                    // Skipping children already at the target avoids restarting an animation on
                    // every Snackbar movement.
                    if (newTranslationY != layoutParams.translationY) {
                        layoutParams.translationY = newTranslationY
                        view.animate().cancel()
                        // For example, with a height of 90 the threshold is 60.03. A move from 0
                        // to -70 animates, while a move from -70 to -50 (a distance of 20) is set
                        // at once.
                        if (Math.abs(view.translationY - newTranslationY) > view.height * 0.667f) {
                            view.animate().setInterpolator(FastOutSlowInInterpolator()).translationY(newTranslationY)
                        } else {
                            view.translationY = newTranslationY
                        }
                    }
                }
            }
            return false
        }

        /**
         * Animates each flagged child that still has an offset back to 0 and clears its stored
         * offset.
         */
        override fun onDependentViewRemoved(parent: CoordinatorLayout, child: ChildrenFloatingLayout, dependency: View) {
            if (dependency !is Snackbar.SnackbarLayout) {
                return
            }

            for (i in 0..child.childCount - 1) {
                val view = child.getChildAt(i)
                val layoutParams = view.layoutParams as? LayoutParams
                if (layoutParams != null && layoutParams.avoidGettingSnackbar && layoutParams.translationY != 0f) {
                    layoutParams.translationY = 0f
                    view.animate().cancel()
                    view.animate().setInterpolator(FastOutSlowInInterpolator()).translationY(0f)
                }
            }
        }

        /**
         * Returns the lowest translationY minus height among overlapping Snackbar dependencies, or
         * 0 when none overlaps. A 48-tall Snackbar at translationY 0 gives -48, and the same
         * Snackbar at 20 gives -28.
         */
        private fun getTranslationYForSnackbar(parent: CoordinatorLayout, layout: ChildrenFloatingLayout, child: View): Float {
            var minOffset = 0f
            for (view in parent.getDependencies(layout)) {
                if (view is Snackbar.SnackbarLayout && parent.doViewsOverlap(child, view)) {
                    minOffset = Math.min(minOffset, view.translationY - view.height)
                }
            }

            return minOffset
        }
    }

    class LayoutParams : FrameLayout.LayoutParams {
        /**
         * The offset the Behavior last applied, compared against to skip redundant updates.
         */
        var translationY: Float = 0f
        var avoidGettingSnackbar: Boolean = false

        constructor(c: Context, attrs: AttributeSet?) : super(c, attrs) {
            val typedArray = c.obtainStyledAttributes(attrs, R.styleable.ChildrenFloatingLayout_Layout)
            // Reads index 0 of the styleable array, and false is used when the attribute is
            // absent.
            avoidGettingSnackbar = typedArray.getBoolean(0, false)
            typedArray.recycle()
        }

        constructor(width: Int, height: Int) : super(width, height)

        constructor(width: Int, height: Int, gravity: Int) : super(width, height, gravity)

        /**
         * These copy constructors never set the flag, so params converted from another type never
         * opt in.
         */
        constructor(source: ViewGroup.LayoutParams?) : super(source)

        constructor(source: ViewGroup.MarginLayoutParams?) : super(source)

        constructor(source: FrameLayout.LayoutParams?) : super(source)
    }

}
