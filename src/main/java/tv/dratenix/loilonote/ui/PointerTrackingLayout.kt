package tv.dratenix.loilonote.ui

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * Implementation of [FrameLayout] that reports every touch event dispatched to it to
 * [onMonitorTouchEvent] while pointer tracking is enabled.
 *
 * The layout also keeps firing the original touch events to its subviews; some of the touches are
 * for widgets so every touch events should be processed on those widgets anyway.
 */
class PointerTrackingLayout : FrameLayout {

    //
    //  initialization
    //

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)


    /**
     * Indicates whether touch events on the layout are reported to [onMonitorTouchEvent].
     */
    var isPointerTrackingEnabled: Boolean = false


    /**
     * A handler invoked when the touch event is observed on the layout.
     */
    var onMonitorTouchEvent: ((MotionEvent) -> Unit)? = null


    /**
     * The monitor sees each event before the children do, and it cannot consume the event: the
     * return value always comes from the normal dispatch.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (this.isPointerTrackingEnabled) {
            this.onMonitorTouchEvent?.invoke(ev)
        }

        return super.dispatchTouchEvent(ev)
    }

}
