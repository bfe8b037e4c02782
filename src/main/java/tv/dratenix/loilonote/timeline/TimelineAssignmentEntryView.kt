/*
 * A timeline row that shows an assignment entry: sender, elapsed time or timestamp, message, and a
 * deadline status shown through the icon color and caption. Child views are looked up once in
 * onFinishInflate, so bindings made before inflation finishes find null fields and set nothing.
 * setTimelineEntry compares the expiry with the current time to choose the color and caption, and
 * tints the background pink for entries newer than readId.
 */
package tv.dratenix.loilonote.timeline

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView

import java.util.Date

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.model.TimelineOnApi12Entry
import tv.dratenix.loilonote.path_markup.PathMarkupView
import tv.dratenix.loilonote.util.TimeStamper

class TimelineAssignmentEntryView : FrameLayout {

    private var fromView: TextView? = null
    private var timestampView: TextView? = null
    private var bodyView: TextView? = null
    private var captionView: TextView? = null
    private var iconView: PathMarkupView? = null

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    @TargetApi(21)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun onFinishInflate() {
        super.onFinishInflate()
        fromView = findViewById(R.id.timeline_assignment_from) as? TextView
        timestampView = findViewById(R.id.timeline_assignment_timestamp) as? TextView
        bodyView = findViewById(R.id.timeline_assignment_body) as? TextView
        captionView = findViewById(R.id.timeline_assignment_caption) as? TextView
        iconView = findViewById(R.id.timeline_assignment_icon) as? PathMarkupView
    }

    fun setTimelineEntry(entry: TimelineOnApi12Entry, readId: Long) {
        // Entries without an assignment part return early and leave whatever an earlier binding
        // put in the views.
        val e = entry.assignmentEntry ?: return
        fromView?.text = e.author.name
        val date = entry.timestamp
        if (date == null) {
            // A missing timestamp overwrites any earlier text with an empty string instead of
            // leaving it in place.
            timestampView?.text = ""
        } else {
            timestampView?.text = TimeStamper.getElapsedOrTimestampString(context, date)
        }
        bodyView?.text = e.message
        // An assignment with no expiry is treated as still open: a red icon and the no-expiry
        // caption.
        if (e.expiry == null) {
            iconView?.setPathColor(ContextCompat.getColor(context, R.color.state_red), null)
            captionView?.text = context.getString(R.string.submission_no_expiry)
        } else {
            // compareTo returns zero or less while now is at or before the expiry, so a deadline
            // equal to the current instant still shows red with the deadline caption; once it has
            // passed, the icon turns black with the finished caption.
            if (Date().compareTo(e.expiry) <= 0) {
                iconView?.setPathColor(ContextCompat.getColor(context, R.color.state_red), null)
                captionView?.text = context.getString(R.string.submission_deadline_date) + " : " + TimeStamper.getTimestampOrDateString(context, e.expiry)
            } else {
                iconView?.setPathColor(ContextCompat.getColor(context, R.color.state_black), null)
                captionView?.text = context.getString(R.string.submission_finished) + " : " + TimeStamper.getTimestampOrDateString(context, e.expiry)

            }
        }
        // Ids up to readId count as read, so with readId 10 an entry with id 10 is transparent and
        // id 11 is pink.
        if (entry.entryId <= readId) {
            setBackgroundColor(Color.TRANSPARENT)
        } else {
            setBackgroundColor(ContextCompat.getColor(context, R.color.state_pink))
        }
    }
}
