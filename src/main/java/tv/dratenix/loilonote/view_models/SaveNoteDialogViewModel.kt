/*
 * Asks the current note of the signed-in user session to save immediately, and fails with
 * SignedOutException if nobody is signed in.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.promise.kotlin.promiseFail

/**
 * Note 保存ダイアログを進行する ViewModel
 */
class SaveNoteDialogViewModel(application: Application) : SingleTaskViewModel<Unit, Unit>(application) {

    /**
     * Note の保存を要求する
     */
    fun saveImmedeate() {
        submit {
            val userSession = (getApplication<Application>() as DrateNixNoteApplication).userSession
                ?: return@submit promiseFail(SignedOutException())

            // The session is read when the task block runs, not held by the view model, so a
            // sign-out before then is caught.
            userSession.note.promiseSaveImmediate()
        }
    }
}
