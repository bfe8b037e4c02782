package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.SubmissionMessageEvent
import tv.dratenix.promise.kotlin.postOnUi

internal class SubmitNotifyLambda(private val outer: SubmitNotifyCallback) : () -> Unit {
  /**
   * Changes the channel only when it belongs to the submitted course; a null channel or other
   * course is left untouched.
   */
  override fun invoke() {
    // This code will be invoked with the UI thread
    val channel = outer.outer.outer.outer.courseChannel.get()
    if (channel != null) {
      if (channel.courseId == outer.outer.outer.outer.ticket.courseId) {
        // Only if the channel belongs to the submitted course,
        // mark the submission as submitted and fire an event.
        channel.submissionInfo?.notifySubmitted(
            outer.outer.outer.outer.ticket.submissionNumber)
        // The bus event is posted in a further UI step, after the submission info is updated.
        postOnUi {
          outer.outer.outer.outer.core.bus.post(
              SubmissionMessageEvent(
                  outer.outer.outer.outer.ticket.courseId,
                  SubmissionMessageEvent.Action.UPDATE))
        }
      }
    }
  }
}
