/*
 * Drives a slide-up panel from back end status events: in-progress or failure statuses open it
 * with a message, and CONNECTED or SUBSCRIBED close it with a confirmation text. While suspended,
 * or while a resume is waiting to run, events are not shown; only the latest one is kept in
 * pendingEvent and replayed after resume. Views come from onCreateView; until then, and after
 * onDestroyView, incoming events are ignored. Only isSuspended is written to and read from a
 * Parcel.
 */
package tv.dratenix.loilonote.back_end_status

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.widget.TextView
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.ui.SlideUpLayout
import tv.dratenix.promise.Cancellable
import tv.dratenix.promise.kotlin.postOnUiWithCancel

/**
 * The back end status monitor. This is responsible for managing the view that will be displayed to
 * show when the user is connected to the push server and has subscribed to the lesson notification
 * system (if a lesson is present).
 */
class BackEndStatusMonitor() : Parcelable {

    companion object {
        @JvmField
        val CREATOR : Parcelable.Creator<BackEndStatusMonitor> = object : Parcelable.Creator<BackEndStatusMonitor> {
            override fun createFromParcel(source: Parcel?): BackEndStatusMonitor? {
                if(source == null)
                    return null
                return BackEndStatusMonitor(source)
            }

            override fun newArray(size: Int): Array<BackEndStatusMonitor?> {
                return arrayOfNulls<BackEndStatusMonitor>(size)
            }
        }
    }

    /**
     * indefiniteStatus names the status that currently holds the panel open; NONE means no message
     * is shown.
     */
    private lateinit var indefiniteMessage: String
    private lateinit var indefiniteStatus: BackEndStatus

    private var messageView: TextView? = null
    private var slideUpView: SlideUpLayout? = null
    private var resumingHandle: Cancellable? = null
    private var pendingEvent: BackEndStatusEvent? = null

    var isSuspended = false
        private set

    init {
        indefiniteMessage = ""
        indefiniteStatus = BackEndStatus.NONE
    }

    /**
     * Reads back the single int from writeToParcel; views, pending event and message state start
     * empty.
     */
    constructor(parcel: Parcel): this() {
        isSuspended = parcel.readInt() != 0
    }

    fun onCreateView(slideUpView: SlideUpLayout?, messageView: TextView?) {
        this.slideUpView = slideUpView
        this.messageView = messageView
    }

    fun onDestroyView() {
        this.indefiniteMessage = ""
        this.indefiniteStatus = BackEndStatus.NONE

        slideUpView = null
        messageView = null
        pendingEvent = null

        resumingHandle?.cancel()
        resumingHandle = null
    }

    /**
     * Handle the back end status changed event. This can change the view.
     */
    fun handleBackEndStatusChanged(event: BackEndStatusEvent) {
        // Each new event overwrites the previous one, so only the most recent is replayed.
        if (isSuspended || resumingHandle != null) {
            pendingEvent = event

        } else {
            unsafeHandleBackEndStatusChanged(event, false)
        }
    }

    /**
     * Suspend the back end status monitor.
     */
    fun suspend() {
        // Cancelling the resume timer leaves pendingEvent in place for the next resume.
        resumingHandle?.cancel()
        resumingHandle = null
        isSuspended = true
    }

    /**
     * Resume the back end status monitor.
     */
    fun resume() {
        // A second resume while not suspended is ignored, so it never schedules another timer.
        if (!isSuspended)
            return

        isSuspended = false


        // An open panel is updated at once; a closed one waits 5000 ms, so a status that settles
        // quickly after resuming never flashes the panel.
        val delay = if (slideUpView?.isOpened == true) 0L else 5000L

        resumingHandle = postOnUiWithCancel({
            resumingHandle = null

            if (isSuspended)
                return@postOnUiWithCancel

            val e = pendingEvent
            if (e != null) {
                // Replays with resuming=true, so a held CONNECTED or SUBSCRIBED closes the panel
                // silently through dismiss().
                unsafeHandleBackEndStatusChanged(e, true)
                return@postOnUiWithCancel
            }
        }, delay)
    }

    private fun unsafeHandleBackEndStatusChanged(
        event: BackEndStatusEvent,
        resuming: Boolean
    ) {
        // Without any view there is no context, so the event is dropped and displayStatus is left
        // unchanged.
        val context = slideUpView?.context ?: messageView?.context
        if (context == null)
            return

        if (event.currentStatus == BackEndStatus.OFFLINE) {
            val message = context.getString(R.string.network_missing)
            showMessage(message, event)

        } else if (event.currentStatus == BackEndStatus.DISCONNECTED) {
            val message = context.getString(R.string.cannot_connect_to_push_server)
            showMessage(message, event)
        } else if (event.currentStatus == BackEndStatus.CONNECTING) {
            val message = context.getString(R.string.reconnecting_to_push_server)
            showMessage(message, event)

        } else if (event.currentStatus == BackEndStatus.CONNECTED && !resuming) {
            val message = context.getString(R.string.reconnect_to_push_server)
            dismissWithMessage(message)

        } else if (event.currentStatus == BackEndStatus.SUBSCRIBING) {
            val message = context.getString(R.string.joining_lesson)
            showMessage(message, event)

        } else if (event.currentStatus == BackEndStatus.SUBSCRIBED && !resuming) {
            val message = context.getString(R.string.join_lesson)
            dismissWithMessage(message)

        } else {
            dismiss()
        }

        // Writes back to the manager through the event, recording what the panel now reflects.
        event.displayStatus = event.currentStatus
    }

    private fun showMessage(message: String, event: BackEndStatusEvent) {
        // A repeat of the status already shown does nothing, so the text is not reset and the
        // panel is not reopened.
        if (indefiniteStatus != event.currentStatus) {
            dismiss()

            indefiniteMessage = message
            indefiniteStatus = event.currentStatus

            messageView?.text = message
            slideUpView?.isOpened = true
        }
    }

    private fun dismissWithMessage(message: String) {
        // The text is replaced before closing, so the panel slides away showing the confirmation
        // message.
        messageView?.text = message
        slideUpView?.isOpened = false

        indefiniteMessage = ""
        indefiniteStatus = BackEndStatus.NONE
    }

    private fun dismiss() {
        slideUpView?.isOpened = false

        indefiniteMessage = ""
        indefiniteStatus = BackEndStatus.NONE
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        // Stores the flag as 1 or 0, matching the nonzero check in the Parcel constructor.
        dest?.writeInt(if (isSuspended) 1 else 0)
    }

    override fun describeContents() = 0
}
