/*
 * A LinearLayout row that, once its layout is inflated, looks up its child views by id and exposes
 * properties that change their text, visibility, alignment, colour and background. onFinishInflate
 * fills the cached child references, and every later setter reaches the children through safe
 * calls, so before inflation finishes those setters change nothing on screen. The cellStyle setter
 * and setEnabled both ask getTextColor for the text colour, which combines the current style with
 * the enabled flag. Checkmark, share and exclamation state are not stored separately; they are
 * read back from the visibility of their views.
 */
package tv.dratenix.loilonote.core

import android.annotation.TargetApi
import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.desktop.LazyLoadingImageView
import tv.dratenix.loilonote.model.LazyLoadingImageSource
import tv.dratenix.loilonote.path_markup.PathMarkupView

class SimpleListCell : LinearLayout {
    /**
     * Each style sets the text alignment, which of the delete marker, arrow and divider are
     * visible, and the text colour; DRILL_DOWN and DRILL_DOWN_EMPTY_TEXT show the same views and
     * differ only in colour.
     */
    enum class CellStyle {
        NORMAL, EMPTY_TEXT, DRILL_DOWN, DRILL_DOWN_EMPTY_TEXT, REMARKABLE, DELETE

    }

    enum class BackgroundStyle {
        NORMAL, GREEN, PINK
    }

    /**
     * All of these stay null until onFinishInflate; an `as?` cast also leaves a field null when
     * the view under that id has another type.
     */
    private var contentRoot: View? = null
    private var imageView: LazyLoadingImageView? = null
    private var leftDeleteView: View? = null
    private var textView: TextView? = null
    private var captionView: TextView? = null
    private var rightMessageView: TextView? = null
    private var rightShareView: View? = null
    private var rightExclamationView: View? = null
    private var rightCheckView: PathMarkupView? = null
    private var rightArrowView: View? = null
    private var dividerView: View? = null

    var text: String
        get() = textView?.text.toString()
        set(value) {
            textView?.text = value
        }

    /**
     * Returns an empty string when the caption view is missing.
     */
    var caption: String
        get() = captionView?.text?.toString() ?: ""
        set(value) {
            captionView?.text = value
        }

    /**
     * Takes and returns the View.VISIBLE, INVISIBLE or GONE constants, and reports GONE when the
     * caption view is missing.
     */
    var captionVisibility: Int
        get() = captionView?.visibility ?: View.GONE
        set(value) {
            captionView?.visibility = value
        }

    /**
     * super runs first so that getTextColor, which reads isEnabled, sees the new value.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        textView?.setTextColor(getTextColor(cellStyle))
    }

    /**
     * The enabled flag wins over the style: REMARKABLE gives state_blue while enabled but the
     * disabled colour otherwise, and NORMAL and DELETE fall to the default text colour.
     */
    private fun getTextColor(style: CellStyle): Int {
        return when {
            isEnabled -> when (style) {
                CellStyle.EMPTY_TEXT -> ContextCompat.getColor(context, R.color.simple_list_view_cell_text_gray)
                CellStyle.DRILL_DOWN -> ContextCompat.getColor(context, R.color.simple_list_view_cell_text)
                CellStyle.DRILL_DOWN_EMPTY_TEXT -> ContextCompat.getColor(context, R.color.simple_list_view_cell_text_gray)
                CellStyle.REMARKABLE -> ContextCompat.getColor(context, R.color.state_blue)
                else -> ContextCompat.getColor(context, R.color.simple_list_view_cell_text)
            }
            else -> ContextCompat.getColor(context, R.color.simple_list_view_cell_text_disabled)
        }
    }

    /**
     * The constructors only pass through, because the children exist only after inflation.
     */
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * The four-argument LinearLayout constructor exists only from API 21.
     */
    @TargetApi(21)
    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * The default NORMAL is not pushed to the children until a style is assigned, so they start as
     * the layout file sets them.
     */
    var cellStyle: CellStyle = CellStyle.NORMAL
        set(value) {
            when (value) {
                CellStyle.EMPTY_TEXT -> {
                    textView?.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START)
                    leftDeleteView?.setVisibility(View.GONE)
                    rightArrowView?.setVisibility(View.GONE)
                    dividerView?.setVisibility(View.VISIBLE)
                }
                CellStyle.DRILL_DOWN -> {
                    textView?.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START)
                    leftDeleteView?.setVisibility(View.GONE)
                    rightArrowView?.setVisibility(View.VISIBLE)
                    dividerView?.setVisibility(View.VISIBLE)
                }
                CellStyle.DRILL_DOWN_EMPTY_TEXT -> {
                    textView?.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START)
                    leftDeleteView?.setVisibility(View.GONE)
                    rightArrowView?.setVisibility(View.VISIBLE)
                    dividerView?.setVisibility(View.VISIBLE)
                }
                // Only this style centres the text and hides the divider.
                CellStyle.REMARKABLE -> {
                    textView?.setTextAlignment(View.TEXT_ALIGNMENT_CENTER)
                    leftDeleteView?.setVisibility(View.GONE)
                    rightArrowView?.setVisibility(View.GONE)
                    dividerView?.setVisibility(View.GONE)
                }
                CellStyle.DELETE -> {
                    textView?.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START)
                    leftDeleteView?.setVisibility(View.VISIBLE)
                    rightArrowView?.setVisibility(View.GONE)
                    dividerView?.setVisibility(View.VISIBLE)
                }
                else -> {
                    // NORMAL lands here.
                    textView?.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START)
                    rightArrowView?.setVisibility(View.GONE)
                    leftDeleteView?.setVisibility(View.GONE)
                    dividerView?.setVisibility(View.VISIBLE)
                }
            }
            // The colour comes from value because field still holds the previous style at this
            // point.
            textView?.setTextColor(getTextColor(value))
            field = value
        }

    /**
     * This acts on the cell itself, not on a cached child, so it takes effect even before
     * inflation; NORMAL uses the else branch.
     */
    var backgroundStyle: BackgroundStyle = BackgroundStyle.NORMAL
        set(value) {
            when (value) {
                BackgroundStyle.PINK -> setBackgroundResource(R.drawable.simple_list_view_cell_background_pink)
                BackgroundStyle.GREEN -> setBackgroundResource(R.drawable.simple_list_view_cell_background_green)
                else -> setBackgroundResource(R.drawable.simple_list_view_cell_background)
            }
            field = value
        }

    /**
     * Reads false when the share view is missing, since a null visibility never equals VISIBLE.
     */
    var isShared: Boolean
        get() = rightShareView?.visibility == View.VISIBLE
        set(value) {
            if (value) {
                rightShareView?.visibility = View.VISIBLE
            } else {
                rightShareView?.visibility = View.GONE
            }
        }

    /**
     * Like isShared, this state lives only in the check view's visibility.
     */
    var isChecked: Boolean
        get() = rightCheckView?.visibility == View.VISIBLE
        set(value) {
            if (value) {
                rightCheckView?.visibility = View.VISIBLE
            } else {
                rightCheckView?.visibility = View.GONE
            }
        }

    fun setCheckColor(color: Int) {
        rightCheckView?.setPathColor(color, null)
    }

    var hasExclamation: Boolean
        get() = rightExclamationView?.visibility == View.VISIBLE
        set(value) {
            if (value) {
                rightExclamationView?.visibility = View.VISIBLE
            } else {
                rightExclamationView?.visibility = View.GONE
            }
        }

    fun setMessageColor(color: Int) {
        rightMessageView?.setTextColor(color)
    }

    /**
     * The text is set before the view is shown, so no stale message is shown.
     */
    fun showMessage(message: String) {
        rightMessageView?.text = message
        rightMessageView?.visibility = View.VISIBLE
    }

    /**
     * The view is hidden before its text is emptied.
     */
    fun clearMessage() {
        rightMessageView?.visibility = View.GONE
        rightMessageView?.text = ""
    }

    fun showImage(source: LazyLoadingImageSource) {
        imageView?.setSource(source)
        imageView?.visibility = View.VISIBLE
    }

    /**
     * The image view is hidden first, then its source is cleared with null.
     */
    fun hideImage() {
        imageView?.visibility = View.GONE
        imageView?.setSource(null)
    }

    /**
     * The setters above act on nothing until this has run.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        contentRoot = findViewById<View>(R.id.simple_list_cell_content_layout)
        imageView = findViewById<View>(R.id.simple_list_cell_left_image_view) as? LazyLoadingImageView
        leftDeleteView = findViewById<View>(R.id.simple_list_cell_left_delete)
        textView = findViewById<View>(R.id.simple_list_cell_text_view) as? TextView
        captionView = findViewById<View>(R.id.simple_list_cell_caption_view) as? TextView
        rightMessageView = findViewById<View>(R.id.simple_list_cell_right_message) as? TextView
        rightShareView = findViewById<View>(R.id.simple_list_cell_right_share)
        rightExclamationView = findViewById<View>(R.id.simple_list_cell_right_exclamation)
        rightCheckView = findViewById<View>(R.id.simple_list_cell_right_check) as? PathMarkupView
        rightArrowView = findViewById<View>(R.id.simple_list_cell_right_arrow)
        dividerView = findViewById<View>(R.id.simple_list_cell_divider)
    }
}
