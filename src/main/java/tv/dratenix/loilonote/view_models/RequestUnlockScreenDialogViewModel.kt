/*
 * Asks the signed-in user session to request a screen unlock and yields its Boolean result. It
 * fails with SignedOutException when there is no session.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.promise.kotlin.promiseFail

/**
 * 「ロック解除を要求」ダイアログを進行する ViewModel
 */
class RequestUnlockScreenDialogViewModel(application: Application) : SingleTaskViewModel<Boolean, Unit>(application) {

    /**
     * ロック解除を要求する
     */
    fun requestUnlockScreen() {
        submit {
            val userSession = (getApplication<Application>() as DrateNixNoteApplication).userSession
                ?: return@submit promiseFail(SignedOutException())

            userSession.promiseRequestUnlockScreen()
        }
    }
}
