/*
 * Holds one note upload event and forwards it to whichever activity it is later invoked with.
 */
package tv.dratenix.loilonote

import tv.dratenix.loilonote.model.NoteUploadEvent

/**
 * Passes the captured event to [DrateNixNoteActivity.handleNoteUploadEvent]
 */
internal class NoteUploadEventAction(private val event: NoteUploadEvent):
  (DrateNixNoteActivity) -> Unit
{
  override fun invoke(it: DrateNixNoteActivity) {
    it.handleNoteUploadEvent(event)
  }
}
