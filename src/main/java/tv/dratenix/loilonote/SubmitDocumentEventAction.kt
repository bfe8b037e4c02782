/*
 * Holds one submit document event and forwards that same object to whichever activity it is later
 * invoked with.
 */
package tv.dratenix.loilonote

import tv.dratenix.loilonote.session.SubmitDocumentEvent

/**
 * Passes the captured event to [DrateNixNoteActivity.handleSubmitDocumentEvent]
 */
internal class SubmitDocumentEventAction(private val event: SubmitDocumentEvent):
  (DrateNixNoteActivity) -> Unit
{
  override fun invoke(it: DrateNixNoteActivity) {
    it.handleSubmitDocumentEvent(event)
  }
}
