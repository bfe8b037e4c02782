/*
 * Handles the outcome of one server delete and tells the enclosing for-each loop whether to
 * continue or stop. Only a successful delete also removes the note's local row.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.db2.removeNoteById
import tv.dratenix.loilonote.model.NoteTag
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.ForEachOp
import tv.dratenix.promise.ResultParams
import tv.dratenix.promise.ThenCallback
import tv.dratenix.promise.ThenParams
import tv.dratenix.promise.http.ResponseNoBody
import tv.dratenix.promise.kotlin.deferCancel
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.support.LoiLog

internal class DeleteServerNoteResult(
    private val outer: DeleteServerNotesForEach,
    private val note: NoteTag,
) : ThenCallback<ResponseNoBody, ForEachOp> {
    override fun run(param: ThenParams<ResponseNoBody>): Deferred<ForEachOp> {
        // Failures reach this callback as well as successes, and asResult exposes both the cancel
        // token and any exception.
        val result = (param as ResultParams<ResponseNoBody>).asResult()
        if (result.cancelToken.isCanceled()) {
            return deferCancel()
        }
        if (result.exception != null) {
            LoiLog.e("Failed to delete sever note.", result.exception)
            // When online, a failure skips only this note. When offline, the loop breaks instead
            // of trying the remaining notes.
            return if (outer.outer.core.networkStatus.isOnline) {
                deferSuccess(ForEachOp.CONTINUE)
            } else {
                deferSuccess(ForEachOp.BREAK)
            }
        }
        // The local row is removed only after the server accepted the delete, so a failed note
        // stays in the local database.
        Database.open().use { conn ->
            conn.removeNoteById(note.localId)
        }
        return deferSuccess(ForEachOp.CONTINUE)
    }

}
