/*
 * Holds one screen sharing event and passes it unchanged to whichever activity it is later invoked
 * with.
 */
package tv.dratenix.loilonote

import tv.dratenix.loilonote.session.ScreenSharingEvent

/**
 * Passes the captured event to [DrateNixNoteActivity.handleScreenSharingEvent]
 */
internal class ScreenSharingEventAction(private val event: ScreenSharingEvent):
  (DrateNixNoteActivity) -> Unit
{
  override fun invoke(it: DrateNixNoteActivity) {
    it.handleScreenSharingEvent(event)
  }
}
