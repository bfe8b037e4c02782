/*
 * Shows slide-up messages inside hostView, one SlideUpThroughLayout per message, and carries the
 * newest one across a saved and restored state. showMessage cancels earlier animations, inflates a
 * layout, fills its text and adds it. The layout's onEnd then removes it from hostView and
 * messageVector. Saving keeps the last message and its start time while it is still visible.
 * Restoring replays that message through showMessage, so the layout resumes instead of starting
 * over.
 */
package tv.dratenix.loilonote.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.Vector
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.promise.kotlin.runOnUi

class SlideUpThroughMessageManager(val context: Context, val hostView: ViewGroup) {
	companion object {
		private val LAST_MESSAGE_TAG = createTag(this, "last_message")
		private val LAST_MESSAGE_STARTED_TIME = createTag(this, "last_message_started_time")
	}

	/**
	 * A synchronized list in insertion order, so last() is the newest message.
	 */
	val messageVector = Vector<Message>()

	fun terminate() {
		messageVector.forEach {
			it.view.cancel()
		}

		messageVector.clear()

		hostView.removeAllViews()
	}

	fun ensureSaveSlideUpThroughMessageState(outState: Bundle?) {
		if (messageVector.isNotEmpty()) {
			val lastMessage = messageVector.last()

			// Nothing is saved once the run has passed its visible window.
			if (lastMessage.view.needResume) {
				outState?.putString(LAST_MESSAGE_TAG, lastMessage.message)
				outState?.putLong(LAST_MESSAGE_STARTED_TIME, lastMessage.view.animationStartedTime)
			}
		}
	}

	fun ensureResumeSlideUpThroughMessageState(savedState: Bundle?) {
		val message = savedState?.getString(LAST_MESSAGE_TAG)

		if (savedState != null && message != null) {
			showMessage(message, savedState.getLong(LAST_MESSAGE_STARTED_TIME))
		}
	}

	class Message(val message: String, val view: SlideUpThroughLayout)

	fun showMessage(message: String, startedTime: Long? = null) {
		messageVector.forEach {
			it.view.cancel()
		}

		val view = LayoutInflater.from(context).inflate(R.layout.layout_slide_up_through_message, hostView, false) as SlideUpThroughLayout

		val messageObject = Message(message, view)

		view.onEnd = {
			runOnUi {
				hostView.removeView(view)

				// Message does not override equals, so removal matches this exact object.
				messageVector.removeElement(messageObject)
			}
		}

		/**
		 * A nonzero time makes the layout run resumeShow() on its first draw; 0 gives a full
		 * show().
		 */
		if (startedTime != null) {
			view.animationStartedTime = startedTime
		}

		/**
		 * If the text view is missing or is not a TextView, the message is neither tracked nor
		 * added to hostView.
		 */
		val overlapViewText = view.findViewById<View>(R.id.slide_up_through_message_text) ?: return

		val overlapViewTextView = (overlapViewText as? TextView) ?: return

		overlapViewTextView.text = message

		messageVector.add(messageObject)

		hostView.addView(view)
	}
}
