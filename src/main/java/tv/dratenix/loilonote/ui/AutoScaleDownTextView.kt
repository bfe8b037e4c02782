/*
 * Displays text by drawing a TextDrawable inside an image view. Each constructor reads the styled
 * attributes into one drawable, and the text setters forward to that drawable. It is redrawn and
 * laid out again only when the drawable reports that its text changed.
 */
package tv.dratenix.loilonote.ui

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet

import tv.dratenix.loilonote.R
import tv.dratenix.support.LoiLog

class AutoScaleDownTextView : AppCompatImageView {
	constructor(context: Context?) : super(context) {
		prepareDrawable(null, 0)
	}

	constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
		prepareDrawable(attrs, 0)
	}

	constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
		prepareDrawable(attrs, defStyleAttr)
	}

	private fun prepareDrawable(attrs: AttributeSet?, defStyle: Int) {
		val ta = context.obtainStyledAttributes(attrs, R.styleable.AutoScaleDownTextView, defStyle, 0)

		// Attributes are read by raw index into the styleable array. The selected colors fall back
		// to the normal ones, text size and radius fall back to 0, and padding falls back to 1.
		val text = ta.getString(1) ?: ""
		val textColor = ta.getColor(2, Color.BLACK)
		val textSelectedColor = ta.getColor(8, textColor)
		val textSize = ta.getDimension(9, 0f)
		val showBackground = ta.getBoolean(5, false)
		val backgroundRadius = ta.getDimension(7, 0f)
		val backgroundColor = ta.getColor(4, Color.BLACK)
		val backgroundSelectedColor = ta.getColor(6, backgroundColor)
		val padding = ta.getFloat(3, 1f)
		val padToFill = ta.getBoolean(0, false)

		setImageDrawable(TextDrawable(text, textColor, textSelectedColor, textSize, showBackground, backgroundRadius, backgroundColor, backgroundSelectedColor, padding, padToFill))

		// Recycled only after every value has been copied out.
		ta.recycle()
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec)
	}

	/**
	 * These members do nothing, or return an empty string, once the drawable is no longer a
	 * TextDrawable.
	 */
	fun setTextColor(pathColor: Int) {
		(drawable as? TextDrawable)?.setTextColor(pathColor)
	}

	var text: String
		get() = (drawable as? TextDrawable)?.text ?: ""
		/**
		 * The JVM name keeps this setter from clashing with the setText method below.
		 */
		@JvmName("assignText") set(value) = setText(value)

	fun setText(value: String) {
		(drawable as? TextDrawable)?.also {
			// Nothing is invalidated when updateText returns false.
			if (it.updateText(value)) {
				invalidateDrawable(it)
				requestLayout()
				invalidate()

				LoiLog.d("invalidate")
			}
		}
	}
}
