/*
 * Opens a stored note for the dialog: openNote turns its inputs into one promise, hands it to the
 * inherited submit and republishes progress data through progress.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.promise.Progress
import tv.dratenix.promise.kotlin.promiseFail

class OpenNoteDialogViewModel(application: Application) : SingleTaskViewModel<String, Progress>(application) {
    fun openNote(localNoteId: Long?, course: Course?) {
        submit {
            when {
                // A null note id or course fails with IllegalArgumentException before the session
                // is looked up, and no session gives SignedOutException.
                localNoteId != null && course != null -> when (val userSession = getApplication<DrateNixNoteApplication>().userSession) {
                    null -> promiseFail(SignedOutException())
                    else -> userSession.promiseOpenNote(localNoteId, course) {
                        progress.postValue(it.data)
                    }
                }
                else -> promiseFail(IllegalArgumentException())
            }
        }
    }
}
