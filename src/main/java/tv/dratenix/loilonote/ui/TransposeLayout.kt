/*
 * Measures children in a transposed space and centres them. Each child gets the parent's height
 * spec as its width spec and the width spec as its height spec, and the layout takes its width
 * from the tallest child and its height from the widest. Match-parent children may be measured a
 * second time, and onLayout then centres each visible child at its measured size.
 */
package tv.dratenix.loilonote.ui

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

class TransposeLayout : ViewGroup {
    /**
     * Scratch list that is cleared at the start of each onMeasure. It is only filled when at least
     * one incoming spec is not EXACTLY.
     */
    private val matchParentChildren = ArrayList<View>(1)

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // When both specs are EXACTLY the layout's own size is fixed, so match-parent children
        // already have their final spec from the first pass.
        val completeMeasure = View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.EXACTLY
                && View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY
        matchParentChildren.clear()
        var maxWidth = 0
        var maxHeight = 0
        var childState = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) {
                continue
            }

            // The specs are swapped. measureChildWithMargins adds paddingLeft + paddingRight to
            // the widthUsed given here, so the child's width is limited by the height spec minus
            // the vertical padding and its horizontal margins. The height works the same way
            // against the width spec. Example: EXACTLY 400 wide by 300 high with no padding gives
            // a MATCH_PARENT child 300 wide by 400 high.
            measureChildWithMargins(child, heightMeasureSpec,
                    paddingTop + paddingBottom - paddingLeft - paddingRight,
                    widthMeasureSpec,
                    paddingLeft + paddingRight - paddingTop - paddingBottom)

            val childLayoutParams = child.layoutParams as TransposeLayout.LayoutParams
            val childWidth = child.measuredWidth + childLayoutParams.leftMargin + childLayoutParams.rightMargin
            val childHeight = child.measuredHeight + childLayoutParams.topMargin + childLayoutParams.bottomMargin
            maxWidth = Math.max(maxWidth, childWidth)
            maxHeight = Math.max(maxHeight, childHeight)
            childState = View.combineMeasuredStates(childState, child.measuredState)
            if (!completeMeasure && (childLayoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT || childLayoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT)) {
                matchParentChildren.add(child)
            }
        }

        // Account for padding too
        maxHeight += paddingLeft + paddingRight
        // maxHeight becomes the layout's width below, so it takes the horizontal padding, and
        // maxWidth becomes the height and takes the vertical padding.
        maxWidth += paddingTop + paddingBottom

        // Check against minimum height and width
        maxHeight = Math.max(maxHeight, suggestedMinimumWidth)
        // The minimums are crossed in the same way as the padding.
        maxWidth = Math.max(maxWidth, suggestedMinimumHeight)

        // Each value is resolved against the spec of the axis it ends up on. With an EXACTLY spec
        // the result is the spec size whatever the children need.
        this.setMeasuredDimension(
                View.resolveSizeAndState(maxHeight, widthMeasureSpec, childState),
                View.resolveSizeAndState(maxWidth, heightMeasureSpec,
                        childState shl View.MEASURED_HEIGHT_STATE_SHIFT))

        // Children are measured a second time only when more than one match-parent child was
        // collected.
        val mCount = matchParentChildren.size
        if (mCount > 1) {
            for (i in 0 until mCount) {
                val child = matchParentChildren[i]

                val lp = child
                        .layoutParams as ViewGroup.MarginLayoutParams

                val childWidthMeasureSpec: Int
                if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                    // The width comes from the final measured height. Example: a height of 300
                    // with padding 10 on each side and margins of 5 each gives 300 - 20 - 10 =
                    // 270, clamped at zero.
                    val width = Math.max(0, this.measuredHeight - paddingTop - paddingBottom
                            - lp.leftMargin - lp.rightMargin)
                    childWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width,
                            View.MeasureSpec.EXACTLY)
                } else {
                    childWidthMeasureSpec = ViewGroup.getChildMeasureSpec(heightMeasureSpec,
                            paddingTop + paddingBottom + lp.leftMargin + lp.rightMargin,
                            lp.width)
                }

                val childHeightMeasureSpec: Int
                if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                    val height = Math.max(0, this.measuredWidth - paddingLeft - paddingRight
                            - lp.topMargin - lp.bottomMargin)
                    childHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height,
                            View.MeasureSpec.EXACTLY)
                } else {
                    childHeightMeasureSpec = ViewGroup.getChildMeasureSpec(widthMeasureSpec,
                            paddingLeft + paddingRight + lp.topMargin + lp.bottomMargin,
                            lp.height)
                }

                child.measure(childWidthMeasureSpec, childHeightMeasureSpec)
            }
        }
    }

    /**
     * A child larger than the padded area extends past it equally on both sides. In the 400 by 300
     * example, the 300 by 400 child gets left round(200 - 150) = 50 and top round(150 - 200) =
     * -50.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val childCount = childCount

        val parentLeft = paddingLeft
        val parentRight = right - left - paddingRight

        val parentTop = paddingTop
        val parentBottom = bottom - top - paddingBottom

        val parentX = parentLeft + (parentRight - parentLeft) * 0.5f
        val parentY = parentTop + (parentBottom - parentTop) * 0.5f

        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) {
                continue
            }

            val width = child.measuredWidth
            val height = child.measuredHeight

            val childLeft = Math.round(parentX - width * 0.5f)
            val childTop = Math.round(parentY - height * 0.5f)

            child.layout(childLeft, childTop,
                    childLeft + width, childTop + height)
        }
    }

    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams {
        return LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun generateLayoutParams(attrs: AttributeSet): ViewGroup.LayoutParams {
        return LayoutParams(context, attrs)
    }

    /**
     * Returning false for any other param type makes ViewGroup convert those params through
     * generateLayoutParams(p) when a child is added.
     */
    override fun checkLayoutParams(p: ViewGroup.LayoutParams): Boolean {
        return p is TransposeLayout.LayoutParams
    }

    override fun generateLayoutParams(p: ViewGroup.LayoutParams): ViewGroup.LayoutParams {
        // In the first branch p is smart-cast to MarginLayoutParams, so Kotlin picks the
        // constructor that copies margins. The second branch copies only width and height.
        return if (p is ViewGroup.MarginLayoutParams) LayoutParams(p) else LayoutParams(p)
    }

    override fun getAccessibilityClassName(): CharSequence {
        return TransposeLayout::class.java.name
    }

    override fun shouldDelayChildPressedState(): Boolean {
        return false
    }

    class LayoutParams : ViewGroup.MarginLayoutParams {
        constructor(c: Context, attrs: AttributeSet) : super(c, attrs)

        constructor(width: Int, height: Int) : super(width, height)

        constructor(source: ViewGroup.LayoutParams) : super(source)

        constructor(source: ViewGroup.MarginLayoutParams) : super(source)

        constructor(source: LayoutParams) : super(source)
    }
}
