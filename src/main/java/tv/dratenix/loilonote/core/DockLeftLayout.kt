package tv.dratenix.loilonote.core

import android.annotation.TargetApi
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * A [FrameLayout] docked at the left edge whose width is the width its content asks for with
 * [setMaxWidth], never more than the width it is given. With no width asked for (0) it measures
 * as a plain FrameLayout.
 */
class DockLeftLayout : FrameLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    @TargetApi(21)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    private var maxWidth = 0

    fun setMaxWidth(width: Int) {
        // Asking for the same width again triggers no new layout.
        if (maxWidth == width) {
            return
        }
        maxWidth = width
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // A width of zero or below leaves both measure specs as the parent gave them.
        if (maxWidth <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        // Example: given 1000 px with 400 px asked for, the layout is 400 px wide; given 300 px,
        // it is 300 px wide.
        val width = if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
            // UNSPECIFIED carries no size to cap against, so the asked width is taken whole.
            maxWidth
        } else {
            Math.min(maxWidth, View.MeasureSpec.getSize(widthMeasureSpec))
        }
        // EXACTLY makes the children measure against the capped width rather than the parent's.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightMeasureSpec)
    }
}
