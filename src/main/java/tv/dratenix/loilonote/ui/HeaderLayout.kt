/*
 * Arranges children in one row: each child's placement puts it against the left or right padded
 * edge or in the middle, and every child is centered vertically. onMeasure measures the side
 * children first and gives center children only the width the sides leave. onLayout places the
 * side children and records how far they reach inward. It then keeps each center child centered in
 * the whole view unless it would overlap a side, in which case the child is pushed beside it.
 * Children that are GONE or whose params are not this class's LayoutParams are skipped in every
 * pass.
 */
package tv.dratenix.loilonote.ui

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import tv.dratenix.loilonote.R

/**
 * ヘッダの左側・中央・右側に View を配置するレイアウト
 */
class HeaderLayout : ViewGroup {
	constructor(context: Context?) : super(context)
	constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
	constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		var measuredWidth: Int = 0
		var measuredHeight: Int = 0
		var measuredState: Int = 0

		val horizontalPadding = paddingLeft + paddingRight

		var leftContentWidth = 0
		var rightContentWidth = 0

		// Children with the same placement share one edge rather than stacking, so only the widest
		// left child and the widest right child count.
		for(i in 0..(childCount-1)) {
			val child = getChildAt(i)
			if(child.visibility == View.GONE) {
				continue
			}

			val lp = child.layoutParams as? LayoutParams ?: continue

			if(lp.placement == LayoutParams.PLACEMENT_LEFT || lp.placement == LayoutParams.PLACEMENT_RIGHT) {
				// widthUsed is 0, so side children are measured against the full width less this
				// view's padding and their own margins.
				measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)

				when(lp.placement) {
					LayoutParams.PLACEMENT_LEFT -> {
						leftContentWidth = Math.max(leftContentWidth, lp.leftMargin + lp.rightMargin + child.measuredWidth)
					}
					LayoutParams.PLACEMENT_RIGHT -> {
						rightContentWidth = Math.max(rightContentWidth, lp.leftMargin + lp.rightMargin + child.measuredWidth)
					}
				}

				// Height is that of the tallest child, vertical margins included, over both
				// passes.
				measuredHeight = Math.max(measuredHeight, lp.topMargin + lp.bottomMargin + child.measuredHeight)
				measuredState = View.combineMeasuredStates(measuredState, child.measuredState)
			}
		}

		val sideContentWidth = leftContentWidth + rightContentWidth

		var centerContentWidth = 0

		for(i in 0..(childCount-1)) {
			val child = getChildAt(i)
			if(child.visibility == View.GONE) {
				continue
			}

			val lp = child.layoutParams as? LayoutParams ?: continue

			if(lp.placement == LayoutParams.PLACEMENT_CENTER) {
				// Center children get the width spec minus the combined side width: with 360 px
				// available and sides of 80 and 60, 220 px remain before padding and margins.
				measureChildWithMargins(child, widthMeasureSpec, sideContentWidth, heightMeasureSpec, 0)

				centerContentWidth = Math.max(centerContentWidth, lp.leftMargin + lp.rightMargin + child.measuredWidth)
				measuredHeight = Math.max(measuredHeight, lp.topMargin + lp.bottomMargin + child.measuredHeight)
				measuredState = View.combineMeasuredStates(measuredState, child.measuredState)
			}
		}

		// The width sums padding, both sides and the widest center child, so a wrap-content header
		// has room for all three next to each other.
		measuredWidth = horizontalPadding + sideContentWidth + centerContentWidth
		measuredHeight += paddingTop + paddingBottom

		measuredWidth = Math.max(measuredWidth, suggestedMinimumWidth)
		measuredHeight = Math.max(measuredHeight, suggestedMinimumHeight)

		val w = View.resolveSizeAndState(measuredWidth, widthMeasureSpec, measuredState)
		val h = View.resolveSizeAndState(measuredHeight, heightMeasureSpec, measuredState shl View.MEASURED_HEIGHT_STATE_SHIFT)

		setMeasuredDimension(w, h)
	}

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
		val parentLeft = paddingLeft
		val parentRight = right - left - paddingRight
		val parentTop = paddingTop
		val parentBottom = bottom - top - paddingBottom

		val parentWidth = parentRight - parentLeft
		val parentHeight = parentBottom - parentTop

		var outerLeft = parentLeft
		var outerRight = parentRight

		for(i in 0..(childCount-1)) {
			val child = getChildAt(i)
			if(child.visibility == View.GONE) {
				continue
			}

			val lp = child.layoutParams as? LayoutParams ?: continue

			when(lp.placement) {
			LayoutParams.PLACEMENT_LEFT -> {
				val viewX = parentLeft + lp.leftMargin
				// Centers the child's margin box vertically: with an inner height of 100, a child
				// of 40 and no margins, the child's top lands 30 px below the top padding.
				val viewY = parentTop + (parentHeight - (lp.topMargin + lp.bottomMargin + child.measuredHeight)) / 2 + lp.topMargin

				child.layout(viewX, viewY, viewX + child.measuredWidth, viewY + child.measuredHeight)

				// outerLeft ends at the furthest-right edge, right margin included, of any left
				// child; outerRight below likewise takes the furthest-left edge of the right
				// children.
				outerLeft = Math.max(outerLeft, viewX + child.measuredWidth + lp.rightMargin)
			}
			LayoutParams.PLACEMENT_RIGHT -> {
				val viewX = parentRight - lp.rightMargin - child.measuredWidth
				val viewY = parentTop + (parentHeight - (lp.topMargin + lp.bottomMargin + child.measuredHeight)) / 2 + lp.topMargin

				child.layout(viewX, viewY, viewX + child.measuredWidth, viewY + child.measuredHeight)

				outerRight = Math.min(outerRight, viewX - lp.leftMargin)
			}
			}
		}

		// The center band is symmetric about the view's middle, using the larger side inset on
		// both sides. Width 400, outerLeft 80 and outerRight 350 (a right inset of 50) give 400 -
		// 2 * 80 = 240.
		val availableCenterWidth = (right - left) - Math.max(outerLeft, (right - left) - outerRight) * 2

		for(i in 0..(childCount-1)) {
			val child = getChildAt(i)
			if(child.visibility == View.GONE) {
				continue
			}

			val lp = child.layoutParams as? LayoutParams ?: continue

			// Every placement other than left or right is laid out here as center.
			if(lp.placement != LayoutParams.PLACEMENT_LEFT && lp.placement != LayoutParams.PLACEMENT_RIGHT) {
				// The default position centers the margin box in the padded area, not in the space
				// between the side children.
				var viewX = parentLeft + (parentWidth - (lp.leftMargin + lp.rightMargin + child.measuredWidth)) / 2 + lp.leftMargin
				val viewY = parentTop + (parentHeight - (lp.topMargin + lp.bottomMargin + child.measuredHeight)) / 2 + lp.topMargin
				val viewWidth = child.measuredWidth
				val viewHeight = child.measuredHeight
				var viewRight = viewX + viewWidth

				// If the child plus its margins is wider than the band, it is moved. When its
				// centered start lies left of outerLeft, it starts at outerLeft without its left
				// margin. Otherwise its right margin edge is pinned to outerRight.
				if(availableCenterWidth < (lp.leftMargin + lp.rightMargin + child.measuredWidth)) {
					if(viewX < outerLeft) {
						viewX = outerLeft
						viewRight = outerLeft + viewWidth
					} else {
						viewX = outerRight - lp.rightMargin - viewWidth
						viewRight = outerRight
					}
				}

				child.layout(viewX, viewY, viewRight, viewY + viewHeight)
			}
		}
	}

	/* Layout Parameter */

    override fun generateDefaultLayoutParams(): android.view.ViewGroup.LayoutParams? {
		// Children added without params wrap their content and, through the placement default, go
		// left.
		return LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
	}

    override fun generateLayoutParams(attrs: AttributeSet?): android.view.ViewGroup.LayoutParams? {
		return LayoutParams(context, attrs)
	}

    override fun generateLayoutParams(p: android.view.ViewGroup.LayoutParams?): android.view.ViewGroup.LayoutParams? {
		return LayoutParams(p)
	}

    /**
     * Returning false for any other type makes ViewGroup convert those params through
     * generateLayoutParams(p).
     */
    override fun checkLayoutParams(p: android.view.ViewGroup.LayoutParams?): Boolean {
		return p is LayoutParams
	}

	class LayoutParams : ViewGroup.MarginLayoutParams {
		/**
		 * Stays 0, the left placement, for params built from sizes or copied from other params.
		 */
		var placement = 0x00

		companion object {
			val PLACEMENT_LEFT = 0x00
			val PLACEMENT_RIGHT = 0x01
			val PLACEMENT_CENTER = 0x02
		}

		constructor(c: Context, attrs: AttributeSet?): super(c, attrs) {
			val a = c.obtainStyledAttributes(attrs, R.styleable.HeaderLayout_Layout)
			// Styleable index 0: placement
			this.placement = a.getInt(0, PLACEMENT_LEFT)
			a.recycle()
		}

		constructor(width: Int, height: Int): super(width, height) {
		}

		constructor(source: ViewGroup.LayoutParams?): super(source) {
		}

		constructor(source: ViewGroup.MarginLayoutParams?): super(source) {
		}
	}
}
