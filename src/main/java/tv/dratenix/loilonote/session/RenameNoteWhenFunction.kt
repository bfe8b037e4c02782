/*
 * Renames the note with localNoteId to title in the database inside defer, closing the database
 * once the rename returns, then sets awakeNoteUploadEvent and yields the renamed NoteTag.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.db2.renameNote
import tv.dratenix.loilonote.model.NoteTag
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.defer

internal class RenameNoteWhenFunction(
        private val session: UserSession,
        private val localNoteId: Long, private val title: String) : (WhenParams) -> Deferred<NoteTag> {
    override fun invoke(p1: WhenParams): Deferred<NoteTag> =
            defer {
                val renamedNote = Database.open().use { it.renameNote(localNoteId, title) }
                // If renameNote throws, this line is not reached and the event is not set.
                session.awakeNoteUploadEvent.set()
                renamedNote
            }
}
