/*
 * Renames a note through the signed-in user session, and yields the NoteTag that the session's
 * rename promise resolves to. The task fails when the note id or the title is missing, or when
 * nobody is signed in.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.NoteTag
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.promise.kotlin.promiseFail

/**
 * Note タイトル変更ダイアログを進行する ViewModel
 */
class RenameNoteDialogViewModel(application: Application) : SingleTaskViewModel<NoteTag, Unit>(application) {

    /**
     * Note の rename を要求する
     */
    fun renameNote(localNoteId: Long?, newTitle: String?) {
        submit {
            // Only null is rejected, so an empty title is passed on to the session unchanged.
            if (localNoteId == null || newTitle == null) {
                return@submit promiseFail(IllegalArgumentException())
            }

            val userSession = (getApplication<Application>() as DrateNixNoteApplication).userSession
                ?: return@submit promiseFail(SignedOutException())

            userSession.promiseRenameNote(localNoteId, newTitle)
        }
    }
}
