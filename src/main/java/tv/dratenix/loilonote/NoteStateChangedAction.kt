/*
 * Stateless singleton that only refreshes the given activity's teacher tool UI.
 */
package tv.dratenix.loilonote

/**
 * Calls [DrateNixNoteActivity.updateTeacherToolUi]
 */
internal object NoteStateChangedAction:
  (DrateNixNoteActivity) -> Unit
{
  override fun invoke(it: DrateNixNoteActivity) {
    it.updateTeacherToolUi()
  }
}
