/*
 * Locks or unlocks the screen through the signed-in user session. Both methods hand a block to
 * submit with the same session check, and each fails with SignedOutException when no session
 * exists.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.promise.kotlin.promiseFail

/**
 * スクリーンロックダイアログを進行する ViewModel
 */
class ScreenLockDialogViewModel(application: Application) : SingleTaskViewModel<Unit, Unit>(application) {
    /**
     * スクリーンロックを要求する
     */
    fun lockScreen() {
        submit {
            val userSession = (getApplication<Application>() as DrateNixNoteApplication).userSession
                ?: return@submit promiseFail(SignedOutException())

            userSession.promiseLockScreen()
        }
    }

    /**
     * スクリーンロック解除を要求する
     */
    fun unlockScreen() {
        // This mirrors lockScreen, and only the session call differs.
        submit {
            val userSession = (getApplication<Application>() as DrateNixNoteApplication).userSession
                ?: return@submit promiseFail(SignedOutException())

            userSession.promiseUnlockScreen()
        }
    }
}
