/*
 * Deletes a note by its local id through the signed-in session, submitted as one task whose result
 * is a Long from the session.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.promise.kotlin.promiseFail

class DeleteNoteDialogViewModel(application: Application): SingleTaskViewModel<Long, Unit>(application) {
    fun deleteNote(localNoteId: Long?) {
        submit {
            when {
                localNoteId == null -> promiseFail(IllegalArgumentException())
                else -> (getApplication() as DrateNixNoteApplication).userSession?.let {
                    it.promiseDeleteNote(localNoteId)
                } ?: promiseFail(SignedOutException())
            }
        }
    }
}
