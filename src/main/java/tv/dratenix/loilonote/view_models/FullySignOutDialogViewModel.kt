/*
 * Runs the application's full sign-out as this model's single task, with no result value and no
 * progress.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication

class FullySignOutDialogViewModel(application: Application) : SingleTaskViewModel<Unit, Unit>(application) {
    fun fullySignOut() {
        submit {
            getApplication<DrateNixNoteApplication>().promiseFullySignOut()
        }
    }
}
