/*
 * Signs in with the given credential through the application object, so no existing session is
 * needed. A null credential rejects the task with IllegalArgumentException.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.Credential
import tv.dratenix.promise.kotlin.promiseFail

/**
 * サインインダイアログを進行する ViewModel
 */
class SignInDialogViewModel(application: Application) : SingleTaskViewModel<Unit, Unit>(application) {
    /**
     * Sign in を行う
     */
    fun signIn(credential: Credential?) {
        submit {
            (credential ?: return@submit promiseFail(IllegalArgumentException()))
                .let { (getApplication<Application>() as DrateNixNoteApplication).promiseSignIn(it) }
        }
    }
}
