package tv.dratenix.loilonote.ui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

/**
 * A one-line message bar at the bottom of a list: show slides the message up, dismiss slides it
 * away again.
 */
class SlideUpTextBar : SlideUpLayout {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Padding of 12 dp, for example 36 pixels at density 3.
     */
    private val textView = TextView(context).apply {
        val padding = (12 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        gravity = Gravity.CENTER
        // Dark grey at alpha 0xE0, so the list shows slightly through the bar.
        setBackgroundColor(Color.argb(0xE0, 0x30, 0x30, 0x30))
        setTextColor(Color.WHITE)
    }

    init {
        addView(textView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun show(message: CharSequence?) {
        // The text changes at once, even while a previous message is still shown or sliding away.
        textView.text = message
        isOpened = true
    }

    fun dismiss() {
        isOpened = false
    }
}
