/*
 * Holds one save-to-materials event and forwards it to whichever activity it is later invoked
 * with.
 */
package tv.dratenix.loilonote

import tv.dratenix.loilonote.session.SaveToMaterialsEvent

/**
 * Passes the captured event to [DrateNixNoteActivity.handleSaveToMaterialsEvent]
 */
internal class SaveToMaterialsEventAction(private val event: SaveToMaterialsEvent):
  (DrateNixNoteActivity) -> Unit
{
  override fun invoke(it: DrateNixNoteActivity) {
    it.handleSaveToMaterialsEvent(event)
  }
}
