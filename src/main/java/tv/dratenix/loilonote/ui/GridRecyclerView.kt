/*
 * Shows a RecyclerView as a grid whose column count follows its measured width. setup reads a
 * minimum column width and a centering flag from XML attributes and installs a one-span
 * GridLayoutManager. Each onMeasure then recomputes the span count from the new width. With
 * centering on, padding is cleared before measuring, set afterwards to split the leftover width
 * evenly, and the view is measured again so that padding applies.
 */
package tv.dratenix.loilonote.ui

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import tv.dratenix.loilonote.R
import tv.dratenix.utils.Math2D

class GridRecyclerView : RecyclerView {
	var minColumnWidth: Int = 0
		private set
	var centerHorizonal: Boolean = false
		private set

    constructor(context: Context) : super(context) {
		setup(context, null, 0)
	}
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
		setup(context, attrs, 0)
	}
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
		setup(context, attrs, defStyle)
	}

    private fun setup(context: Context?, attrs: AttributeSet?, defStyle: Int) {
		var minColumnWidth = 0
		var centerHorizonal = false
		if(context != null) {
			val a = context.obtainStyledAttributes(attrs, R.styleable.GridRecyclerView, defStyle, 0)
			if(a != null) {
				// Styleable indices: 0 = center horizontally, 1 = minimum column width
				minColumnWidth = a.getDimensionPixelSize(1, 0)
				centerHorizonal = a.getBoolean(0, false)
				a.recycle()
			}
		}
		this.minColumnWidth = minColumnWidth
		this.centerHorizonal = centerHorizonal
		val layoutManager = GridLayoutManager(context, 1)
		this.layoutManager = layoutManager
	}

    private fun updateSpanCount() {
		// A width of zero or less turns column sizing off: one span, which also keeps the
		// divisions below from dividing by zero.
		if(this.minColumnWidth <= 0) {
			this.setSpanCount(1)
			if(this.centerHorizonal) {
				this.setPadding(0, 0, 0, 0)
			}
			return
		}

		val adapterItemCount = this.adapter?.itemCount
		if(adapterItemCount != null && adapterItemCount > 0) {
			// The item count goes to Math2D.clamp with the bounds 1 and the number of
			// minimum-width columns that fit the measured width.
			this.setSpanCount(Math2D.clamp(adapterItemCount, 1, this.measuredWidth / this.minColumnWidth))

			if(this.centerHorizonal) {
				// Leftover width is split between both sides: width 1000 with three spans of 300
				// gives (1000 - 900) / 2 = 50 px on each side.
				val hPadding = Math.max(0, this.measuredWidth - (this.spanCount * this.minColumnWidth)) / 2
				this.setPadding(hPadding, 0, hPadding, 0)
			}
		} else {
			// Without items, the grid gets as many columns as fit, at least one: 1000 / 300 gives
			// 3.
			this.setSpanCount(Math.max(1, this.measuredWidth / this.minColumnWidth))

			if(this.centerHorizonal) {
				this.setPadding(0, 0, 0, 0)
			}
		}
	}

    val spanCount: Int
        get() = (this.layoutManager as? GridLayoutManager)?.spanCount ?: 1

    private fun setSpanCount(value: Int) {
		(this.layoutManager as? GridLayoutManager)?.spanCount = value
	}

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
		if(this.centerHorizonal) {
			this.setPadding(0, 0, 0, 0)
		}

		super.onMeasure(widthSpec, heightSpec)

		updateSpanCount()

		if(this.centerHorizonal) {
			// The second pass measures again with the padding and span count that updateSpanCount
			// just set.
			super.onMeasure(widthSpec, heightSpec)
		}
	}
}
