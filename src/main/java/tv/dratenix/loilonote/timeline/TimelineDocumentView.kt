package tv.dratenix.loilonote.timeline

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.model.TimelineEntry
import tv.dratenix.loilonote.util.TimeStamper

/**
 * A sent or received document of the timeline: its sender, its thumbnail and its time, highlighted
 * until read. Its layouts are bare roots, so the children are made here.
 */
class TimelineDocumentView : FrameLayout {
    /**
     * The children are made in property initializers, which run after the super constructor has
     * set context and before init lays them out.
     */
    private val fromView = TextView(context)
    private val imageView = TimelineDocumentClipView(context)
    private val timestampView = TextView(context)

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    init {
        // Sizes are in dp: 160x120 dp is 320x240 pixels at density 2.
        val density = resources.displayMetrics.density
        val column = LinearLayout(context)
        column.orientation = LinearLayout.VERTICAL
        column.addView(fromView)
        column.addView(imageView, LinearLayout.LayoutParams((160 * density).toInt(), (120 * density).toInt()))
        column.addView(timestampView)
        // The column wraps its content, so the view is as wide as the 160 dp thumbnail or the
        // widest text.
        addView(column, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun setTimelineEntry(entry: TimelineEntry) {
        fromView.text = entry.from.name
        // A missing timestamp gives "", so a recycled view does not keep the previous time.
        timestampView.text = TimeStamper.getElapsedOrTimestampString(context, entry.timestamp)
        imageView.setSource(entry)
        // Both branches set the background, so a recycled view never keeps the highlight of its
        // previous entry.
        if (entry.isRead) {
            notifyRead()
        } else {
            setBackgroundColor(ContextCompat.getColor(context, R.color.state_pink))
        }
    }

    fun notifyRead() {
        setBackgroundColor(Color.TRANSPARENT)
    }

    fun setOnImageClickListener(listener: ((View) -> Unit)?) {
        // A null listener removes the click handler. Only the thumbnail takes clicks, not the
        // whole entry.
        imageView.setOnClickListener(if (null == listener) null else View.OnClickListener { listener(it) })
    }
}
