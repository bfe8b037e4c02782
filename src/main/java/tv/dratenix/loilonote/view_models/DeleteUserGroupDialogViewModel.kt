/*
 * Deletes a user group by id through the signed-in session as one submitted task with a Unit
 * result.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.promise.kotlin.promiseFail

class DeleteUserGroupDialogViewModel(application: Application): SingleTaskViewModel<Unit, Unit>(application) {
    fun deleteUserGroup(groupId: Long?) {
        submit {
            when {
                groupId == null -> promiseFail(IllegalArgumentException())
                else -> (getApplication() as DrateNixNoteApplication).userSession?.let {
                    it.promiseDeleteUserGroup(groupId)
                } ?: promiseFail(SignedOutException())
            }
        }
    }
}
