/*
 * A text button that can show up to four compound drawables, one per side. Each is drawn from its
 * own markup string, but all share the same color, size, margin, rotation and outline attributes.
 * The drawables are built once in the constructors from styled attributes. They are handed to the
 * button with their intrinsic sizes as bounds.
 */
package tv.dratenix.loilonote.path_markup

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet

import tv.dratenix.loilonote.R

open class PathMarkupTextButton : AppCompatButton {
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
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.PathMarkupTextButton, defStyle, 0)

        // Index order differs from side order: 1 is left, 3 top, 2 right and 0 bottom.
        val leftMarkup = attributes.getString(1)
        val topMarkup = attributes.getString(3)
        val rightMarkup = attributes.getString(2)
        val bottomMarkup = attributes.getString(0)
        // With no markup at all, nothing is built and any existing compound drawables stay
        // untouched.
        if (leftMarkup != null || topMarkup != null || rightMarkup != null || bottomMarkup != null) {
            // An unset color follows the button's current text color at construction time.
            val color = attributes.getColor(4, currentTextColor)
            // The pressed colors stay null unless their attributes are present.
            val pressedColor = if (attributes.hasValue(15)) {
                attributes.getColor(15, color)
            } else {
                null
            }
            val width = attributes.getDimensionPixelSize(17, 0)
            val top = attributes.getDimensionPixelSize(5, 0)
            val right = attributes.getDimensionPixelSize(7, 0)
            val bottom = attributes.getDimensionPixelSize(9, 0)
            val left = attributes.getDimensionPixelSize(8, 0)
            val baseline = attributes.getDimensionPixelSize(6, 0)
            val margin = Rect(right, bottom, left, baseline)
            val rotation = attributes.getInt(16, 0)
            val pathRotation = PathMarkupDrawer.rotationFromInt(rotation)
            val drawOutline = attributes.getBoolean(12, false)
            val outlineStrokeWidth = attributes.getDimension(14, 0f)
            val outlineColor = attributes.getColor(11, Color.BLACK)
            val outlinePressedColor = if (attributes.hasValue(13)) {
                attributes.getColor(13, outlineColor)
            } else {
                null
            }
            val outlineAlpha = attributes.getFloat(10, 1f)

            // Each side gets its own PathMarkupDrawable instance, because the button sets bounds
            // on each compound drawable separately. A null markup leaves that side empty.
            setCompoundDrawablesWithIntrinsicBounds(
                leftMarkup?.let {
                    PathMarkupDrawable(
                        context, leftMarkup, color, pressedColor, width, top, margin, pathRotation, drawOutline,
                        outlineStrokeWidth, outlineColor, outlinePressedColor, outlineAlpha
                    )
                },
                topMarkup?.let {
                    PathMarkupDrawable(
                        context, topMarkup, color, pressedColor, width, top, margin, pathRotation, drawOutline,
                        outlineStrokeWidth, outlineColor, outlinePressedColor, outlineAlpha
                    )
                },
                rightMarkup?.let {
                    PathMarkupDrawable(
                        context, rightMarkup, color, pressedColor, width, top, margin, pathRotation, drawOutline,
                        outlineStrokeWidth, outlineColor, outlinePressedColor, outlineAlpha
                    )
                },
                bottomMarkup?.let {
                    PathMarkupDrawable(
                        context, bottomMarkup, color, pressedColor, width, top, margin, pathRotation, drawOutline,
                        outlineStrokeWidth, outlineColor, outlinePressedColor, outlineAlpha
                    )
                }
            )
        }

        // Recycled whether or not any drawable was built.
        attributes.recycle()
    }
}
