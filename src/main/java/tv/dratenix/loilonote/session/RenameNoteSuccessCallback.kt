/*
 * Runs after a rename succeeds: if the renamed note is the one currently open, its in-memory title
 * is replaced and a NoteRenamedEvent with the tag's localId is posted. The tag passes through
 * unchanged either way, so later steps receive the same NoteTag.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.NoteRenamedEvent
import tv.dratenix.loilonote.model.NoteTag
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.callOnUi

internal class RenameNoteSuccessCallback(
        private val session: UserSession,
        private val localNoteId: Long) : SuccessCallback<NoteTag, NoteTag> {
    override fun run(params: SuccessParams<NoteTag>): Deferred<NoteTag> =
            callOnUi {
                // 現在開いているノートが改名されたものなら、タイトルを更新
                if (session.note.isOpened && session.note.id == localNoteId) {
                    session._note.replaceTitle(params.value.title)
                    session.core.bus.post(NoteRenamedEvent(params.value.localId))
                }
                params.value
            }
}
