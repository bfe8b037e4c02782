/*
 * Holds one send document event and passes it unchanged to whichever activity it is later invoked
 * with.
 */
package tv.dratenix.loilonote

import tv.dratenix.loilonote.session.SendDocumentEvent

/**
 * Passes the captured event to [DrateNixNoteActivity.handleSendDocumentEvent]
 */
internal class SendDocumentEventAction(private val event: SendDocumentEvent):
  (DrateNixNoteActivity) -> Unit
{
  override fun invoke(it: DrateNixNoteActivity) {
    it.handleSendDocumentEvent(event)
  }
}
