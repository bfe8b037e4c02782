/*
 * Creates a user group from a name through the signed-in session. The promise handed to submit
 * resolves to the new UserGroupTag.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.UserGroupTag
import tv.dratenix.promise.kotlin.promiseFail

class CreateNewUserGroupDialogViewModel(application: Application): SingleTaskViewModel<UserGroupTag, Unit>(application) {
    fun createUserGroup(groupName: String?) {
        submit {
            // Only null is rejected here. An empty name is passed on to the session unchanged.
            if (groupName == null) {
                return@submit promiseFail(IllegalArgumentException())
            } else {
                val session = getApplication<DrateNixNoteApplication>().userSession
                if (session != null) {
                    return@submit session.promiseCreateUserGroup(groupName)
                } else {
                    return@submit promiseFail(SignedOutException())
                }
            }
        }
    }
}
