/*
 * Uploads all note edits through the user session as one submitted task, reporting progress on the
 * way.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.promise.Progress
import tv.dratenix.promise.kotlin.promiseFail

class UploadAllNoteDialogViewModel(application: Application) : SingleTaskViewModel<Unit, Progress>(application) {
    fun uploadAllNoteEdits() = submit {
        val userSession = (getApplication() as DrateNixNoteApplication).userSession ?: return@submit promiseFail(
            SignedOutException()
        )

        // Each progress report posts its data to progress, and the returned promise becomes the
        // task's result.
        userSession.promiseUploadAllNoteEdits {
            progress.postValue(it.data)
        }
    }
}
