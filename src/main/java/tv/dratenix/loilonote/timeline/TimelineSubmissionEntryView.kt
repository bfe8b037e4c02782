/*
 * Shows one timeline submission entry. After inflation it looks up its author, timestamp, document
 * and message child views, and setTimelineEntry fills them from an entry. It also tints the row
 * pink when the entry is newer than the given read id. setTimelineEntry has to come after
 * onFinishInflate, because until then every child field is null and each assignment is skipped.
 */
package tv.dratenix.loilonote.timeline

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.model.TimelineOnApi12Entry
import tv.dratenix.loilonote.util.TimeStamper

class TimelineSubmissionEntryView : FrameLayout {
	private var fromView: TextView? = null
	private var timestampView: TextView? = null
	private var imageView: TimelineDocumentClipView? = null
	private var nameView: TextView? = null

	constructor(context: Context?) : super(context)

	constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

	constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

	override fun onFinishInflate() {
		super.onFinishInflate()

		// Safe casts leave a field null when its id is missing or the view has another type, and
		// the later setters then skip that view.
		fromView = findViewById<View>(R.id.timeline_submission_from) as? TextView
		timestampView = findViewById<View>(R.id.timeline_submission_timestamp) as? TextView
		imageView = findViewById<View>(R.id.timeline_submission_image) as? TimelineDocumentClipView
		nameView = findViewById<View>(R.id.timeline_submission_name) as? TextView
	}

	fun setTimelineEntry(entry: TimelineOnApi12Entry, readId: Long) {
		// An entry without a submission returns here, which leaves every child view and the
		// background as they were.
		val submissionEntry = entry.submissionEntry ?: return

		fromView?.text = submissionEntry.author.name
		// A null timestamp shows as an empty string.
		timestampView?.text = entry.timestamp?.let {
			TimeStamper.getElapsedOrTimestampString(context, it)
		} ?: ""
		imageView?.setSource(submissionEntry.document)
		nameView?.text = submissionEntry.submissionMessage
		// Ids up to readId count as read. With readId 10, entry 10 gets a transparent background
		// and entry 11 gets pink.
		if (entry.entryId <= readId) {
			setBackgroundColor(Color.TRANSPARENT)
		} else {
			setBackgroundColor(ContextCompat.getColor(context, R.color.state_pink))
		}
	}

	fun setOnImageClickListener(listener: ((v: View?) -> Unit)?) {
		// Passing null clears the image click listener.
		imageView?.setOnClickListener(if (listener != null) OnClickListener{ v -> listener(v) } else null)
	}
}
