/*
 * Shows a button-like row that puts either a text line or, when the text is blank, a hint line at
 * the left, with an icon at the right. The views come from an inflated layout, and two styled
 * attributes supply the starting hint and text. Setting either string through its property re-runs
 * the visibility choice and asks for a new layout. onMeasure sizes the text or hint in the width
 * the icon leaves over, and onLayout centres each visible child vertically inside the padding.
 */
package tv.dratenix.loilonote.submission

import android.annotation.TargetApi
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.path_markup.PathMarkupView
import tv.dratenix.loilonote.ui.AutoScrollTextView

class LongTextButton : ViewGroup {
    constructor(context: Context?) : super(context) {
        setup(null, 0, 0)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        setup(attrs, 0, 0)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setup(attrs, defStyleAttr, 0)
    }

    @TargetApi(21)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        setup(attrs, defStyleAttr, defStyleRes)
    }

    /**
     * Set in the init block before any constructor body runs, so setup and the properties can rely
     * on these views existing.
     */
    private lateinit var hintView: AutoScrollTextView
    private lateinit var textView: AutoScrollTextView
    private lateinit var iconView: PathMarkupView

    /**
     * Setting either string re-picks which line is shown and triggers relayout, so callers need no
     * extra call.
     */
    var longHint: String
        get() = hintView.scrollText
        set(value) {
            hintView.scrollText = value
            updateTextVisibility()
        }

    var longText: String
        get() = textView.scrollText
        set(value) {
            textView.scrollText = value
            updateTextVisibility()
        }

    /**
     * Kotlin runs init blocks before secondary constructor bodies, so the views are found before
     * setup reads attributes into them; the !! casts throw if the layout lacks an id or holds
     * another view type.
     */
    init {
        inflate(getContext(), R.layout.layout_long_text_button, this)
        hintView = (findViewById<View>(R.id.long_text_button_hint) as? AutoScrollTextView)!!
        textView = (findViewById<View>(R.id.long_text_button_text) as? AutoScrollTextView)!!
        iconView = (findViewById<View>(R.id.long_text_button_icon) as? PathMarkupView)!!
    }

    private fun setup(attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        // Index 0 of the styleable feeds the hint and index 1 the text; a missing attribute yields
        // null, which becomes an empty string.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.LongTextButton, defStyleAttr, defStyleRes)
        hintView.scrollText = typedArray.getString(0) ?: ""
        textView.scrollText = typedArray.getString(1) ?: ""
        // The typed array is recycled only after both values are copied out, since it cannot be
        // read afterwards.
        typedArray.recycle()

        updateTextVisibility()
    }

    /**
     * Text takes priority over hint; isNullOrBlank treats whitespace as empty, so text "  " with
     * hint "Name" shows the hint, and both blank hides both lines.
     */
    private fun updateTextVisibility() {
        if (!textView.scrollText.isNullOrBlank()) {
            textView.visibility = View.VISIBLE
            hintView.visibility = View.GONE
        } else if (!hintView.scrollText.isNullOrBlank()) {
            textView.visibility = View.GONE
            hintView.visibility = View.VISIBLE
        } else {
            textView.visibility = View.GONE
            hintView.visibility = View.GONE
        }
        // Visibility changes alter measured size, so a new measure and a redraw are both
        // requested.
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var childrenWidth = 0
        var childrenHeight = 0
        var measuredState = 0

        var iconWidth = 0
        var iconHeight = 0
        if (iconView.visibility == View.VISIBLE) {
            // The icon is measured first so its width, margins included, can be passed as used
            // width when measuring the text line.
            measureChildWithMargins(iconView, widthMeasureSpec, childrenWidth, heightMeasureSpec, childrenHeight)
            val lp = iconView.layoutParams as MarginLayoutParams
            iconWidth = iconView.measuredWidth + lp.leftMargin + lp.rightMargin
            iconHeight = iconView.measuredHeight + lp.topMargin + lp.bottomMargin
            measuredState = View.combineMeasuredStates(measuredState, iconView.measuredState)
        }

        var textWidth = 0
        var textHeight = 0
        if (textView.visibility == View.VISIBLE) {
            // Passing iconWidth as used width limits the text to what remains; for example with a
            // 300px AT_MOST width and a 32px icon, the text is measured within 268px less padding
            // and margins.
            measureChildWithMargins(textView, widthMeasureSpec, childrenWidth + iconWidth, heightMeasureSpec, childrenHeight)
            val lp = textView.layoutParams as MarginLayoutParams
            textWidth = textView.measuredWidth + lp.leftMargin + lp.rightMargin
            textHeight = textView.measuredHeight + lp.topMargin + lp.bottomMargin
            measuredState = View.combineMeasuredStates(measuredState, textView.measuredState)
        } else if (hintView.visibility == View.VISIBLE) {
            measureChildWithMargins(hintView, widthMeasureSpec, childrenWidth + iconWidth, heightMeasureSpec, childrenHeight)
            val lp = hintView.layoutParams as MarginLayoutParams
            textWidth = hintView.measuredWidth + lp.leftMargin + lp.rightMargin
            textHeight = hintView.measuredHeight + lp.topMargin + lp.bottomMargin
            measuredState = View.combineMeasuredStates(measuredState, hintView.measuredState)
        }

        var measuredWidth = Integer.MAX_VALUE
        var measuredHeight = Integer.MAX_VALUE

        // These hold the spec mode, while the *Size values hold the spec size.
        val widthSize = MeasureSpec.getMode(widthMeasureSpec)
        val measuredWidthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getMode(heightMeasureSpec)
        val measuredHeightSize = MeasureSpec.getSize(heightMeasureSpec)

        val widthPadding = paddingLeft + paddingRight
        val heightPadding = paddingTop + paddingBottom

        when (widthSize) {
            MeasureSpec.EXACTLY -> measuredWidth = measuredWidthSize
            // Width adds icon, text and padding; with icon 32, text 200 and padding 16 under
            // AT_MOST 300, the result is min(300, max(248, minimum)) = 248.
            MeasureSpec.AT_MOST -> measuredWidth = Math.min(measuredWidthSize, Math.max(childrenWidth + textWidth + iconWidth + widthPadding, suggestedMinimumWidth))
            MeasureSpec.UNSPECIFIED -> measuredWidth = Math.max(childrenWidth + textWidth + iconWidth + widthPadding, suggestedMinimumWidth)
        }
        when (heightSize) {
            MeasureSpec.EXACTLY -> measuredHeight = measuredHeightSize
            // Height takes the taller of the icon and the text line, margins included, plus
            // vertical padding.
            MeasureSpec.AT_MOST -> measuredHeight = Math.min(measuredHeightSize, Math.max(childrenHeight, Math.max(iconHeight, textHeight)) + heightPadding)
            MeasureSpec.UNSPECIFIED -> measuredHeight = Math.max(childrenHeight, Math.max(iconHeight, textHeight)) + heightPadding
        }

        // The combined child state is shifted into the height-state bits for the height call.
        setMeasuredDimension(View.resolveSizeAndState(measuredWidth, widthMeasureSpec, measuredState),
                View.resolveSizeAndState(measuredHeight, heightMeasureSpec, measuredState shl View.MEASURED_HEIGHT_STATE_SHIFT))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val childLeft = paddingLeft
        val childRight = r - l - paddingRight
        val childTop = paddingTop
        val childBottom = b - t - paddingBottom
        val childHeight = childBottom - childTop

        run {
            if (iconView.visibility == View.VISIBLE) {
                val lp = iconView.layoutParams as MarginLayoutParams
                val width = iconView.measuredWidth
                val height = iconView.measuredHeight
                // The icon is pinned to the right padding edge, inset by its right margin.
                val x = childRight - width - lp.rightMargin
                // Centres the margin box vertically; with childTop 8, childHeight 40, height 24
                // and margins 4 and 4, y = round(8 + 20 - 16 + 4) = 16.
                val y = Math.round(childTop + childHeight * 0.5f - (lp.topMargin + height + lp.bottomMargin) * 0.5f + lp.topMargin)
                iconView.layout(x, y, x + width, y + height)
            }
        }
        run {
            if (textView.visibility == View.VISIBLE) {
                val lp = textView.layoutParams as MarginLayoutParams
                val width = textView.measuredWidth
                val height = textView.measuredHeight
                // The shown line starts at the left padding edge plus its left margin and uses the
                // same vertical centring as the icon.
                val x = childLeft + lp.leftMargin
                val y = Math.round(childTop + childHeight * 0.5f - (lp.topMargin + height + lp.bottomMargin) * 0.5f + lp.topMargin)
                textView.layout(x, y, x + width, y + height)
            } else if (hintView.visibility == View.VISIBLE) {
                val lp = hintView.layoutParams as MarginLayoutParams
                val width = hintView.measuredWidth
                val height = hintView.measuredHeight
                val x = childLeft + lp.leftMargin
                val y = Math.round(childTop + childHeight * 0.5f - (lp.topMargin + height + lp.bottomMargin) * 0.5f + lp.topMargin)
                hintView.layout(x, y, x + width, y + height)
            }
        }
    }

    /**
     * Only this class's params are accepted, so others are converted through generateLayoutParams
     * before use; onMeasure and onLayout cast to MarginLayoutParams and rely on this.
     */
    override fun checkLayoutParams(p: ViewGroup.LayoutParams?): Boolean {
        return p is LayoutParams
    }

    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams {
        return LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun generateLayoutParams(p: ViewGroup.LayoutParams?): ViewGroup.LayoutParams {
        // The smart cast picks the MarginLayoutParams constructor in the first branch, keeping
        // margins, while the second branch copies only width and height.
        return if (p is ViewGroup.MarginLayoutParams) LayoutParams(p) else LayoutParams(p)
    }

    /**
     * Used when children are inflated from XML, so their margin attributes are read.
     */
    override fun generateLayoutParams(attrs: AttributeSet?): ViewGroup.LayoutParams {
        return LayoutParams(context, attrs)
    }

    /**
     * Pressed feedback on children is not deferred, since this container does not scroll.
     */
    override fun shouldDelayChildPressedState(): Boolean {
        return false
    }

    override fun getAccessibilityClassName(): CharSequence {
        return LongTextButton::class.java.name
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
    }

    class LayoutParams : ViewGroup.MarginLayoutParams {
        constructor(c: Context, attrs: AttributeSet?) : super(c, attrs)
        constructor(width: Int, height: Int) : super(width, height)
        constructor(source: ViewGroup.LayoutParams?) : super(source)
        constructor(source: ViewGroup.MarginLayoutParams?) : super(source)
        /**
         * The cast selects the margin-copying superclass constructor so margins carry over.
         */
        constructor(source: LayoutParams?) : super(source as ViewGroup.MarginLayoutParams?)
    }
}
