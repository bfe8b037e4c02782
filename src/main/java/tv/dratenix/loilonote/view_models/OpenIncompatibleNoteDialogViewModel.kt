/*
 * Opens a note flagged as incompatible through the signed-in user session, and hands the resulting
 * promise to the inherited submit so the dialog can follow it.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.promise.Progress
import tv.dratenix.promise.kotlin.promiseFail

class OpenIncompatibleNoteDialogViewModel(application: Application) : SingleTaskViewModel<String, Progress>(application) {
    fun openIncompatibleNote(localNoteId: Long?, course: Course?) {
        submit {
            when {
                // Both arguments are required: a null in either gives IllegalArgumentException,
                // and a missing session gives SignedOutException.
                localNoteId != null && course != null -> when (val userSession = getApplication<DrateNixNoteApplication>().userSession) {
                    null -> promiseFail(SignedOutException())
                    else -> userSession.promiseOpenIncompatibleNote(localNoteId, course) {
                        // While the open runs, the data of each progress update is posted to
                        // progress.
                        progress.postValue(it.data)
                    }
                }
                else -> promiseFail(IllegalArgumentException())
            }
        }
    }
}
