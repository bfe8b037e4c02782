/*
 * Image button whose icon is a PathMarkupDrawable built from XML attributes at construction time.
 * Every constructor reads the PathMarkupButton styleable; when no markup string is given, no
 * drawable is set and the button keeps whatever image the super class set up. pathColor and
 * pathEnabledColor are kept so onCreateDrawableState can choose how to gray out the icon and
 * background while the button is disabled.
 */
package tv.dratenix.loilonote.path_markup

import android.content.Context
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.support.v7.widget.AppCompatImageButton
import android.util.AttributeSet
import tv.dratenix.loilonote.R

class PathMarkupButton : AppCompatImageButton {
    /**
     * Both colors stay null when no markup attribute is present.
     */
    var pathColor: Int? = null
    var pathEnabledColor: Int? = null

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
        val array = context.obtainStyledAttributes(attrs, R.styleable.PathMarkupButton, defStyle, 0)
        val markup = array.getString(R.styleable.PathMarkupButton_path_markup_button_markup)

        val drawable = markup?.let {
            pathColor =
                    array.getColor(R.styleable.PathMarkupButton_path_markup_button_color, Color.BLACK)
            pathEnabledColor =
                    array.getColor(R.styleable.PathMarkupButton_path_markup_button_enabled_color, pathColor!!)

            // Null when the attribute is absent; the drawer then receives no pressed color.
            val pressedColor = when {
                array.hasValue(R.styleable.PathMarkupButton_path_markup_button_pressed_color) ->
                    array.getColor(R.styleable.PathMarkupButton_path_markup_button_pressed_color, pathColor!!)
                else -> null
            }

            // Sizes and margins default to 0 pixels when the attribute is missing.
            val width = array.getDimensionPixelSize(R.styleable.PathMarkupButton_path_markup_button_width, 0)
            val height = array.getDimensionPixelSize(R.styleable.PathMarkupButton_path_markup_button_height, 0)

            val left = array.getDimensionPixelSize(R.styleable.PathMarkupButton_path_markup_button_margin_left, 0)
            val top = array.getDimensionPixelSize(R.styleable.PathMarkupButton_path_markup_button_margin_top, 0)
            val right = array.getDimensionPixelSize(R.styleable.PathMarkupButton_path_markup_button_margin_right, 0)
            val bottom = array.getDimensionPixelSize(R.styleable.PathMarkupButton_path_markup_button_margin_bottom, 0)

            val margins = Rect(left, top, right, bottom)

            val rotationValue = array.getInt(R.styleable.PathMarkupButton_path_markup_button_rotation, 0)
            val rotation = PathMarkupDrawer.rotationFromInt(rotationValue)

            val drawBorder = array.getBoolean(R.styleable.PathMarkupButton_path_markup_button_draw_border, false)
            val borderWidth = array.getDimension(R.styleable.PathMarkupButton_path_markup_button_border_width, 0f)
            val borderColor = array.getColor(R.styleable.PathMarkupButton_path_markup_button_border_color, Color.BLACK)
            val borderPressedColor  =
                    when {
                        array.hasValue(R.styleable.PathMarkupButton_path_markup_button_border_pressed_color) ->
                            array.getColor(R.styleable.PathMarkupButton_path_markup_button_border_pressed_color, borderColor)
                        else ->
                            null
                    }
            val borderAlpha = array.getFloat(R.styleable.PathMarkupButton_path_markup_button_border_alpha, 1f)

            // Draws with pathEnabledColor, not pathColor; pathColor is only compared against it
            // while disabled.
            PathMarkupDrawable(context, markup, pathEnabledColor!!, pressedColor,
                    width, height, margins, rotation, drawBorder, borderWidth,
                    borderColor, borderPressedColor, borderAlpha)
        }

        drawable?.let {
            setImageDrawable(it)
            // The drawable state was built in the super constructor, before this drawable existed;
            // rebuilding it tints the new drawable for a disabled button too.
            refreshDrawableState()
        }

        // Recycled only after the drawable is built, since every read above uses the array.
        array.recycle()
    }

    /**
     * Only acts when the current drawable is a PathMarkupDrawable; pathColor and pathEnabledColor
     * are not updated, so the disabled-state choice still uses the XML values.
     */
    fun setPathColor(pathColor: Int, pathPressedColor: Int?) {
        (drawable as? PathMarkupDrawable)?.setPathColor(pathColor, pathPressedColor)
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray? {
        val ret = super.onCreateDrawableState(extraSpace)

        if(isEnabled) {
            // Reset to original color filters
            drawable?.colorFilter = null
            background?.colorFilter = null
        }
        else {
            // When the enabled and base colors differ, the whole icon is painted flat light gray
            // with SRC_IN; when they are equal, its colors are multiplied by light gray, so a
            // white icon becomes LTGRAY (0xCC per channel) and black stays black.
            if(pathEnabledColor != pathColor) {
                drawable?.colorFilter = PorterDuffColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN)
            }
            else {
                drawable?.colorFilter = LightingColorFilter(Color.LTGRAY, 0x000000)
            }
            // The background is always multiplied by light gray, whichever branch the icon took.
            background?.colorFilter = LightingColorFilter(Color.LTGRAY, 0x000000)
        }

        return ret
    }
}
