/*
 * On the UI thread, closes the session's note if it is open and has the id localNoteId; otherwise
 * it does nothing.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.callOnUi

class PromiseDeleteNoteAction(
  private val session: UserSession,
  private val localNoteId: Long
) : (WhenParams) -> Deferred<Unit> {

  override fun invoke(it: WhenParams): Deferred<Unit> = callOnUi {
    if (session.note.isOpened && session.note.id == localNoteId) {
      // Close opened note.
      session.closeNote()
    }
  }
}
