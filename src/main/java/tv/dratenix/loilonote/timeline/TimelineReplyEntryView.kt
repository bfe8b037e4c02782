/*
 * Binds a reply timeline entry into a FrameLayout: the sender, a timestamp, the replied document's
 * image, its author with a send-back suffix, and the submission message. Child views are looked up
 * once in onFinishInflate and kept as nullable fields, so a missing child just turns its setter
 * into a no-op. setTimelineEntry is meant to run after inflation.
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

class TimelineReplyEntryView : FrameLayout {
    private var fromView: TextView? = null
    private var timestampView: TextView? = null

    private var imageView: TimelineDocumentClipView? = null
    private var authorView: TextView? = null
    private var submissionNameView: TextView? = null

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun onFinishInflate() {
        super.onFinishInflate()

        fromView = findViewById(R.id.timeline_reply_from) as? TextView
        timestampView = findViewById(R.id.timeline_reply_timestamp) as? TextView

        imageView = findViewById(R.id.timeline_reply_image) as? TimelineDocumentClipView
        authorView = findViewById(R.id.timeline_reply_author) as? TextView
        submissionNameView = findViewById(R.id.timeline_reply_submission_name) as? TextView
    }

    fun setTimelineEntry (entry: TimelineOnApi12Entry, readId: Long) {
        // An entry without a reply part is ignored, so the view keeps whatever it showed before.
        val replyEntry = entry.replyEntry ?: return

        fromView?.text = replyEntry.author.name

        if (null == entry.timestamp) {
            timestampView?.text = ""
        } else {
            timestampView?.text = TimeStamper.getElapsedOrTimestampString(context, entry.timestamp)
        }

        imageView?.setSource(replyEntry.repliedDocument.document)

        // When the author is hidden, the no-name string takes the place of the replied document
        // author's name.
        if (replyEntry.hideAuthor) {
            authorView?.text = context.getString(R.string.no_name) + " / " + context.getString(R.string.send_back)
        } else {
            authorView?.text = replyEntry.repliedDocument.author.name + " / " + context.getString(R.string.send_back)
        }
        submissionNameView?.text = replyEntry.submissionMessage

        // An entry whose id is up to readId counts as read and stays transparent, and newer
        // entries are highlighted. For example, readId 10 with entryId 11 gives pink.
        if (entry.entryId <= readId) {
            setBackgroundColor(Color.TRANSPARENT)
        } else {
            setBackgroundColor(ContextCompat.getColor(context, R.color.state_pink))
        }
    }

    /**
     * Passing null removes the image's click listener. Otherwise the lambda is wrapped in a
     * View.OnClickListener.
     */
    fun setOnImageClickListener(listener: ((View) -> Unit)?) {
        imageView?.setOnClickListener(if (null == listener) null else object: View.OnClickListener {
            override fun onClick(view: View?) {
                listener.invoke(view!!)
            }
        })
    }
}
