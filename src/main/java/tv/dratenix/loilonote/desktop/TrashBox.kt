/*
 * A ViewSwitcher inflates its own trash layout and, through appeal, animates itself up to 1.2x
 * scale while raising the trash_empty child to full opacity, then reverses both back to 1x and 0.7
 * alpha. A flag records the current state so that only a change starts an animation. Detaching
 * cancels both running animations.
 */
package tv.dratenix.loilonote.desktop

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ViewSwitcher

import tv.dratenix.loilonote.R

class TrashBox : ViewSwitcher {
    private var isTrashScaled = false
    private val emptyView: View

    constructor(context: Context?) : super(context) {
        inflate(getContext(), R.layout.layout_trash_view, this)

        emptyView = findViewById(R.id.trash_empty)
        clipChildren = false
        clipToPadding = false
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        inflate(getContext(), R.layout.layout_trash_view, this)

        emptyView = findViewById(R.id.trash_empty)
        clipChildren = false
        clipToPadding = false
    }

    fun appeal(value: Boolean) {
        // When detached, the call returns without touching isTrashScaled, so a later call made
        // while attached still animates.
        if (!isAttachedToWindow) {
            return
        }

        // Only a change of state animates: appeal(true) twice starts one scale-up, and
        // appeal(false) before any appeal(true) does nothing.
        if ((value && !isTrashScaled) || (!value && isTrashScaled)) {
            val scale = if (value) 1.2f else 1f
            val emptyViewAlpha = if (value) 1f else 0.7f
            animate().scaleX(scale).scaleY(scale).duration = TRASH_ANIMATION_DURATION
            emptyView.animate().alpha(emptyViewAlpha).duration = TRASH_ANIMATION_DURATION
            isTrashScaled = value
        }
    }

    override fun onDetachedFromWindow() {
        animate().cancel()
        emptyView.animate().cancel()
        super.onDetachedFromWindow()
    }

    companion object {
        private const val TRASH_ANIMATION_DURATION: Long = 200
    }
}
