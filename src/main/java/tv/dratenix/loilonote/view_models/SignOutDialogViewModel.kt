/*
 * Signs the user out by passing the application's sign-out promise to submit, with no session
 * check here.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication

/**
 * サインアウトダイアログを進行する ViewModel
 */
class SignOutDialogViewModel(application: Application) : SingleTaskViewModel<Unit, Unit>(application) {
    /**
     * Sign out を行う
     */
    fun signOut() {
        submit {
            (getApplication<Application>() as DrateNixNoteApplication).promiseSignOut()
        }
    }
}
