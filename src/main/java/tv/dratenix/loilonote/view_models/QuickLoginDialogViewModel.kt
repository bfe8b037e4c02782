/*
 * Submits one Unit task that has the application impersonate the user with the given id.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.promise.kotlin.promiseFail

class QuickLoginDialogViewModel(
        application: Application
) : SingleTaskViewModel<Unit, Unit>(application) {
    fun impersonate(userId: Long?) {
        submit {
            when (userId) {
                // A null id becomes a failed promise with IllegalArgumentException, so the
                // application is never asked.
                null -> promiseFail(IllegalArgumentException())
                else -> this.getApplication<DrateNixNoteApplication>()
                        .promiseImpersonate(userId)
            }
        }
    }
}
