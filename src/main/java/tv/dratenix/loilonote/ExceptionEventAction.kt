/*
 * Holds one exception event and forwards it to the activity given when invoked, not at
 * construction.
 */
package tv.dratenix.loilonote

import tv.dratenix.loilonote.model.ExceptionEvent

/**
 * Passes the captured event to [DrateNixNoteActivity.handleExceptionEvent]
 */
internal class ExceptionEventAction(private val event: ExceptionEvent):
  (DrateNixNoteActivity) -> Unit
{
  override fun invoke(it: DrateNixNoteActivity) {
    it.handleExceptionEvent(event)
  }
}
