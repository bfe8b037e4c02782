/*
 * Ensures the file for a note, given loadNoteId, through the signed-in session as one submitted
 * task that resolves to a NoteTag.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.NoteTag
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.promise.kotlin.promiseFail

class EnsureNoteFileDialogViewModel(application: Application): SingleTaskViewModel<NoteTag, Unit>(application) {
    fun ensureNoteFile(loadNoteId: Long?) {
        submit {
            when {
                // The check is inverted compared with the other dialogs: a non-null id goes to the
                // session, and a null id fails with NullPointerException rather than
                // IllegalArgumentException.
                loadNoteId != null -> (getApplication() as DrateNixNoteApplication).userSession?.let {
                    it.promiseEnsureNoteFile(loadNoteId)
                } ?: promiseFail(SignedOutException())
                else -> promiseFail(NullPointerException())
            }
        }
    }
}
