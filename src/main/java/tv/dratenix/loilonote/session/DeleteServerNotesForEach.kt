/*
 * Handles one note from the pending-delete list. A note with no remote id is only removed locally,
 * while every other note gets a server delete whose result picks the loop's next step.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.db2.removeNoteById
import tv.dratenix.loilonote.model.NoteTag
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.ForEachOp
import tv.dratenix.promise.ForEachParams
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.support.LoiLog

internal class DeleteServerNotesForEach(val outer: DeleteServerNotesWhen) :
    (ForEachParams<NoteTag, Unit>) -> Deferred<ForEachOp> {
    override fun invoke(param: ForEachParams<NoteTag, Unit>): Deferred<ForEachOp> {
        val note = param.value
        // A remote id of 0 marks a local-only note, which is removed from the database without any
        // request before the loop continues.
        if (note.remoteId == 0L) {
            LoiLog.w("Local note found in server note deleting process. It is unexpected.")
            Database.open().use { conn ->
                conn.removeNoteById(note.localId)
            }
            return deferSuccess(ForEachOp.CONTINUE)
        }
        // Passing this lets the result handler reach the session core and check network status.
        return outer.core.promiseRunUserFunction(DeleteNoteOnServer(note))
            .then(DeleteServerNoteResult(this, note))
            .get(param)
    }
}
