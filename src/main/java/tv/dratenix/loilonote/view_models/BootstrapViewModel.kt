/*
 * Runs app start-up as one task. First UserDataCleaner cleans the user data. Then the application
 * restores the sign-in. The result is the signed-in user or null.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.bootstrap.UserDataCleaner
import tv.dratenix.loilonote.model.SignedInUser

class BootstrapViewModel(application: Application):
        SingleTaskViewModel<SignedInUser?, Unit>(application)
{
    fun restoreSignIn()
    {
        submit {
            val application = getApplication<DrateNixNoteApplication>()

            // The restore starts only from the clean-up's success handler, so it follows the
            // clean-up.
            UserDataCleaner.promiseCleanUp(application)
                .succeeded(params@ {
                    application.promiseRestoreSignIn().get(it)
                })
        }
    }
}
