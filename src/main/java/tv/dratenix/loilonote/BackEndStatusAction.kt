package tv.dratenix.loilonote

import tv.dratenix.loilonote.back_end_status.BackEndStatusEvent

/**
 * Passes the captured event to the activity's back-end status monitor, if
 * there is one
 */
internal class BackEndStatusAction(private val event: BackEndStatusEvent):
  (DrateNixNoteActivity) -> Unit
{
  override fun invoke(it: DrateNixNoteActivity) {
    // When the monitor is null the event is dropped silently, with no retry or queueing.
    it.backEndStatusMonitor?.handleBackEndStatusChanged(event)
  }
}
