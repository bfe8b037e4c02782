package tv.dratenix.loilonote.editor

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/**
 * The text of the editor's tool guide; tells its listener each time it has been laid out, so the
 * guide can place itself by the text's size.
 */
class EditorToolGuideTextView : TextView {
    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private var onLaidOutListener: OnLaidOutListener? = null

    /**
     * Runs after every layout pass, changed or not, so the listener also hears about layouts that
     * kept the same bounds.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Called after super, so the listener reads the text's final size.
        onLaidOutListener?.onLaidOut()
    }

    /**
     * Holds one listener; a later call replaces the earlier one.
     */
    fun setOnLaidOutListener(listener: OnLaidOutListener) {
        onLaidOutListener = listener
    }

    interface OnLaidOutListener {
        fun onLaidOut()
    }
}
