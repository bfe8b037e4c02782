/*
 * Locks or unlocks the tunnel from a dialog, each action run as one task through submit. Both
 * actions resolve the user session first, fail with SignedOutException when it is missing, and
 * otherwise return the session's own lock or unlock promise.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.promise.kotlin.promiseFail

class TunnelLockDialogViewModel(application: Application) : SingleTaskViewModel<Unit, Unit>(application) {
    fun lockTunnel() = submit {
        val userSession = (getApplication() as DrateNixNoteApplication).userSession ?: return@submit promiseFail(
            SignedOutException()
        )

        userSession.promiseLockTunnel()
    }

    fun unlockTunnel() = submit {
        val userSession = (getApplication() as DrateNixNoteApplication).userSession ?: return@submit promiseFail(
            SignedOutException()
        )

        userSession.promiseUnlockTunnel()
    }
}
