/*
 * Copies a note into a course and appends nameSuffix to the copy's name. If the note is not in the
 * local database, the server makes the copy directly. Otherwise, if the note is the one open in
 * the session, it is saved first. When the device is online, the newest version is fetched before
 * the local copy is made. A NoteFileNotFoundException from any of these steps falls back to the
 * server copy, and any other failure is rethrown.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.db2.findNoteById
import tv.dratenix.loilonote.model.NoteFileNotFoundException
import tv.dratenix.loilonote.model.NoteTag
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.FailCallback
import tv.dratenix.promise.FailParams
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.TaggedCancelState
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseWhen

class PromiseCopyNoteAction(
  private val session: UserSession,
  private val sourceNote: NoteTag,
  private val courseId: Long,
  private val nameSuffix: String
) : (WhenParams) -> Deferred<Unit> {

  override fun invoke(it: WhenParams): Deferred<Unit> {
    val localNote = Database.open().use {
      it.findNoteById(sourceNote.localId)
    }
    // If there is no local row, there is nothing to save or copy locally, so the server copy is
    // the only path.
    if (localNote == null) {
      return session.core.promiseCopyNoteOnServer(sourceNote, courseId, nameSuffix)
        .get(it as TaggedCancelState)
    }
    return promiseWhen {
      // Unsaved edits in the open note would otherwise be missed by the copy.
      if (sourceNote.localId == session.note.id) {
        session.note.promiseSaveImmediate().get(it)
      } else {
        deferSuccess(Unit)
      }
    }.succeeded(object: SuccessCallback<Unit, NoteTag> {
      override fun run(params: SuccessParams<Unit>): Deferred<NoteTag> {
        if (session.core.networkStatus.isOnline) {
          return session.core.promiseEnsureNewestNote(sourceNote).get(params as TaggedCancelState)
        } else {
          // When offline, the note from the caller is copied as it is, and no fetch is tried.
          return deferSuccess(sourceNote)
        }
      }
    }).succeeded(object: SuccessCallback<NoteTag, Unit> {
      override fun run(params: SuccessParams<NoteTag>): Deferred<Unit> {
        // Here it is the WhenParams passed to invoke, not the params of this step.
        return session.core.promiseCopyLocalNote(params.value as NoteTag, courseId, nameSuffix).get(it as TaggedCancelState)
      }
    }).failed(object: FailCallback<Unit> {
      override fun run(params: FailParams<Unit>): Deferred<Unit> {
        // A missing note file is recoverable because the server still has the note to copy from.
        if (params.exception is NoteFileNotFoundException) {
          return session.core.promiseCopyNoteOnServer(sourceNote, courseId, nameSuffix).get(params as TaggedCancelState)
        } else {
          throw params.exception
        }
      }
    }).get(it as TaggedCancelState)
  }
}
