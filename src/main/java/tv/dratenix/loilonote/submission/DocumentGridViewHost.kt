/*
 * Hosts header children and a document grid in one container, stacking non-grid content below the
 * headers while the grid spans the whole area and is told where the headers end. Measurement runs
 * in two passes: header children are measured first to find the header height, and the remaining
 * children are then measured with that height. Each child's vertical offset is stored in its
 * layout params during measurement and read back during layout, so layout depends on a preceding
 * measure pass. Every child is centred horizontally. A parcelable saved state carries a single
 * open flag on top of the superclass state.
 */
package tv.dratenix.loilonote.submission

import android.annotation.TargetApi
import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.util.readBoolean
import tv.dratenix.loilonote.util.writeBoolean

/**
 * A group host encapsulates a DocumentGridView and anything else.
 */
class DocumentGridViewHost: ViewGroup {
    constructor(context: Context?):
            super(context)
    constructor(context: Context?, attrs: AttributeSet?):
            super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int):
            super(context, attrs, defStyle)
    @TargetApi(21)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int):
            super(context, attrs, defStyleAttr, defStyleRes)


    /**
     * The header pass must run first because docHeight, the tallest header including its vertical
     * margins, feeds every child measured in the second pass.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var maxHeight = 0
        var maxWidth = 0
        var childState = 0
        var docHeight = 0

        // Measure fixed-height components.
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) {
                continue
            }
            // Children whose params are not this host's LayoutParams are skipped here and in
            // onLayout, so they are never sized or placed.
            val lp = child.layoutParams as? LayoutParams ?: continue
            if (lp.part != LayoutParams.PART_HEADER) {
                continue
            }
            lp.offsetY = 0
            measureChildWithMargins(
                child,
                widthMeasureSpec, 0,
                heightMeasureSpec, 0)
            // For example, headers of 80 px with 4 px top and bottom margins and of 60 px with no
            // margins give docHeight = max(88, 60) = 88.
            docHeight = Math.max(docHeight, child.measuredHeight + lp.topMargin + lp.bottomMargin)
            maxWidth = Math.max(maxWidth, child.measuredWidth + lp.leftMargin + lp.rightMargin)
            maxHeight = Math.max(maxHeight, child.measuredHeight + lp.topMargin + lp.bottomMargin)
            childState = View.combineMeasuredStates(childState, child.measuredState)
        }

        // Measure document grid views.
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) {
                continue
            }
            val lp = child.layoutParams as? LayoutParams ?: continue
            if (lp.part == LayoutParams.PART_HEADER) {
                continue
            }
            when (child) {
                is DocumentGridView -> {
                    lp.offsetY = 0
                    // The grid is laid out from the top, overlapping the headers, and is only told
                    // the header bottom; forceLayout runs only when that value changes, so an
                    // unchanged header height triggers no extra relayout.
                    if (child.measuredHeaderBottom != docHeight) {
                        child.measuredHeaderBottom = docHeight
                        child.forceLayout()
                    }
                    measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
                    maxWidth = Math.max(maxWidth, (child.measuredWidth + lp.leftMargin + lp.rightMargin))
                    maxHeight = Math.max(maxHeight, (child.measuredHeight + lp.topMargin + lp.bottomMargin))
                    childState = View.combineMeasuredStates(childState, child.measuredState)
                }
                else -> {
                    // Other children sit below the headers: passing docHeight as heightUsed
                    // shrinks their available height. With an exact 500 px host, no padding or
                    // margins and docHeight 88, a match_parent child gets 412 px.
                    lp.offsetY = docHeight
                    measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, docHeight)
                    maxWidth = Math.max(maxWidth, (child.measuredWidth + lp.leftMargin + lp.rightMargin))
                    // The offset is added back so that the host's wanted height covers the headers
                    // plus this child.
                    maxHeight = Math.max(maxHeight, (child.measuredHeight + docHeight + lp.topMargin + lp.bottomMargin))
                    childState = View.combineMeasuredStates(childState, child.measuredState)
                }
            }
        }

        maxWidth += paddingLeft + paddingRight
        maxHeight += paddingTop + paddingBottom

        maxWidth = Math.max(maxWidth, suggestedMinimumWidth)
        maxHeight = Math.max(maxHeight, suggestedMinimumHeight)

        // Height states must be shifted into the height bits so that a child's
        // MEASURED_STATE_TOO_SMALL for height is reported on the right axis.
        setMeasuredDimension(
            View.resolveSizeAndState(maxWidth, widthMeasureSpec, childState),
            View.resolveSizeAndState(maxHeight, heightMeasureSpec, childState shl View.MEASURED_HEIGHT_STATE_SHIFT))
    }

    /**
     * Children are placed from the padded top-left; the right padding only narrows the width used
     * for centring, and bottom padding plays no part.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val paddingLeft = this.paddingLeft
        val paddingTop = this.paddingTop
        val paddingRight = this.paddingRight
        val childLeft = paddingLeft
        val childTop = paddingTop
        val childRight = r - l - paddingRight
        val childWidth = childRight - childLeft

        // Layout children.
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) {
                continue
            }
            val lp = child.layoutParams as? LayoutParams ?: continue
            var left = childLeft
            var right = 0
            // Horizontal centring within the content width: with childWidth 400, a 200 px child
            // and 10 px side margins, left = paddingLeft + (400 - 220) / 2 + 10 = paddingLeft +
            // 100.
            left += (childWidth - (
                        child.measuredWidth + lp.leftMargin + lp.rightMargin
                    )
                ) / 2
            left += lp.leftMargin
            var top = childTop
            // offsetY holds the value stored by onMeasure: 0 for headers and the grid, docHeight
            // for other children.
            top += lp.offsetY
            top += lp.topMargin
            right = (left + child.measuredWidth)
            child.layout(
                left, top,
                right, top + child.measuredHeight)
        }
    }

    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams? = LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(attrs: AttributeSet?): ViewGroup.LayoutParams? =
        LayoutParams(context, attrs)

    /**
     * Margins are kept when the source params carry them; otherwise only width and height are
     * copied.
     */
    override fun generateLayoutParams(p: ViewGroup.LayoutParams?): ViewGroup.LayoutParams? =
        if (p is MarginLayoutParams) LayoutParams(p) else LayoutParams(p)

    /**
     * Accepting only this host's LayoutParams makes ViewGroup convert foreign params through
     * generateLayoutParams when a child is added.
     */
    override fun checkLayoutParams(p: ViewGroup.LayoutParams?): Boolean =
        p is LayoutParams


    /**
     * part selects the measuring pass for a child, and offsetY is written by onMeasure and then
     * consumed by onLayout.
     */
    class LayoutParams: MarginLayoutParams {
        var part: Int = PART_UNDEFINED
        var offsetY: Int = 0

        constructor(c: Context?, attrs: AttributeSet?): super(c, attrs) {
            val array = c?.obtainStyledAttributes(attrs, R.styleable.DocumentGridViewHost_Layout)
            // Attribute index 0 of the styleable holds the part; a null context or a missing
            // attribute leaves the child as PART_UNDEFINED, measured in the second pass.
            part = array?.getInt(0, PART_UNDEFINED)
                     ?: PART_UNDEFINED
            array?.recycle()
        }
        constructor(width: Int, height: Int): super(width, height)
        constructor(source: MarginLayoutParams?): super(source)
        constructor(source: ViewGroup.LayoutParams?): super(source)

        companion object {
            val PART_UNDEFINED = 0
            var PART_HEADER = 1
                private set
        }
    }

    /**
     * Stores one flag, opened, after the superclass state.
     */
    class SavedState: View.BaseSavedState {
        var opened = false


        constructor(superState: Parcelable): super(superState)
        /**
         * Fields must be read in the order writeToParcel writes them: the superclass state first,
         * then opened.
         */
        private constructor(parcel: Parcel): super(parcel) {
            opened = parcel.readBoolean()
        }


        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeBoolean(opened)
        }


        companion object {
            @JvmField val CREATOR: Parcelable.Creator<DocumentGridViewHost.SavedState> =
                object: Parcelable.Creator<DocumentGridViewHost.SavedState> {
                    // A null parcel yields no state instead of throwing.
                    override fun createFromParcel(input: Parcel?): SavedState? =
                        when (input) {
                            null -> null
                            else -> SavedState(input)
                        }
                    override fun newArray(size: Int): Array<SavedState?> =
                        arrayOfNulls(size)
                }
        }
    }
}
