/*
 * Captures one fatal exception event at construction and forwards that same event to whichever
 * activity it is later invoked with.
 */
package tv.dratenix.loilonote

import tv.dratenix.loilonote.model.FatalExceptionEvent

/**
 * Passes the captured event to [DrateNixNoteActivity.handleFatalExceptionEvent]
 */
internal class FatalExceptionEventAction(private val event: FatalExceptionEvent):
  (DrateNixNoteActivity) -> Unit
{
  override fun invoke(it: DrateNixNoteActivity) {
    it.handleFatalExceptionEvent(event)
  }
}
