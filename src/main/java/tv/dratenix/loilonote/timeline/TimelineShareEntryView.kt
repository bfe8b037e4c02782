/*
 * Binds a share timeline entry: the sender, the recipients, a timestamp and the document image,
 * plus a popup that lists the recipients when there are several. The popup field is the only popup
 * state. showPopup refuses to open a second popup. dismissPopup runs from the popup's own
 * dismissal callback and from onDetachedFromWindow; it dismisses the popup and clears the field,
 * so the next tap can open a fresh one. Child views are found once in onFinishInflate.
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
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.model.TimelineOnApi12Entry
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.loilonote.ui.SimpleTextListPopupWindow
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.loilonote.util.TimeStamper

class TimelineShareEntryView : FrameLayout {
    private var fromView: TextView? = null
    private var toView: TextView? = null
    private var timestampView: TextView? = null
    private var imageView: TimelineDocumentClipView? = null

    /**
     * This is non-null only while a popup is open.
     */
    internal var popup: SimpleTextListPopupWindow? = null

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun onFinishInflate() {
        super.onFinishInflate()

        fromView = findViewById(R.id.timeline_share_from) as? TextView
        toView = findViewById(R.id.timeline_share_to) as? TextView
        timestampView = findViewById(R.id.timeline_share_timestamp) as? TextView
        imageView = findViewById(R.id.timeline_share_image) as? TimelineDocumentClipView
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        dismissPopup()
    }

    internal fun dismissPopup() {
        popup?.dismiss()
        popup = null
    }

    private fun showPopup(sharedWith: List<UserTag>) {
        // A popup that is already showing blocks a new one.
        if (null != popup) {
            return
        }

        val items = ArrayList<String>()
        sharedWith.forEach { items.add(it.name) }

        // Creating and showing the popup run inside handleException, and a missing toView throws
        // inside that block.
        handleException(this@TimelineShareEntryView) {
            popup = SimpleTextListPopupWindow(context, items)
            popup?.width = resources.getDimensionPixelSize(R.dimen.timeline_popup_share_list_width)
            popup?.height = resources.getDimensionPixelSize(R.dimen.timeline_popup_share_list_height)
            // Clearing the field on dismissal lets the next tap open a new popup.
            popup?.onDismissed = {
                dismissPopup()
            }
            popup?.show(toView ?: throw NullPointerException())
        }
    }

    fun setTimelineEntry (entry: TimelineOnApi12Entry, readId: Long) {
        val shareEntry = entry.shareEntry ?: return

        fromView?.text = shareEntry.author.name

        // Removes the sender from the entry's own recipient list, so the counts below leave the
        // sender out.
        shareEntry.sharedWith.remove(shareEntry.author)
        toView?.setOnClickListener(null)
        if (0 == shareEntry.sharedWith.size) {
            toView?.text = ""
        } else if (1 < shareEntry.sharedWith.size) {
            // With several recipients, the text names the first one and counts the rest. For
            // example, four recipients give the first name and 3.
            toView?.text = context.getString(R.string.timeline_share_with_and_others, shareEntry.sharedWith.first().name, shareEntry.sharedWith.size - 1)
            // The listener is cleared above on every call, so a recycled view does not keep a
            // previous entry's popup handler.
            toView?.setOnClickListener {
                // The popup opens only when ClickBacklash.accept() returns true.
                if (ClickBacklash.accept()) {
                    showPopup(shareEntry.sharedWith)
                }
            }
        } else {
            // With exactly one recipient, the view shows that name and sets no click handler.
            toView?.text = shareEntry.sharedWith.first().name
        }

        if (null == entry.timestamp) {
            timestampView?.text = ""
        } else {
            timestampView?.text = TimeStamper.getElapsedOrTimestampString(context, entry.timestamp)
        }

        imageView?.setSource(shareEntry.document)

        // An entry whose id is up to readId is read and stays transparent, and later ids are
        // highlighted.
        if (entry.entryId <= readId) {
            setBackgroundColor(Color.TRANSPARENT)
        } else {
            setBackgroundColor(ContextCompat.getColor(context, R.color.state_pink))
        }
    }

    fun setOnImageClickListener(listener: ((View) -> Unit)?) {
        imageView?.setOnClickListener(if (null == listener) null else object: View.OnClickListener {
            override fun onClick(view: View?) {
                listener.invoke(view!!)
            }
        })
    }
}
