/*
 * Reloads the members of a chosen class for the quick-login user page through resubmit, producing
 * an ArrayList of UserTag.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.UserGroupTag
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.loilonote.session.promiseGenericListUserGroupMembers
import tv.dratenix.promise.kotlin.promiseFail

class QuickLoginSelectUserPageViewModel(
        application: Application
) : SingleTaskViewModel<ArrayList<UserTag>, Unit>(application) {
    fun reloadGenericListUserGroupMembers(selectedClass: UserGroupTag?) {
        resubmit {
            when (selectedClass) {
                // The class is checked before the session. A null selectedClass fails with
                // IllegalArgumentException even when signed out, while a present class with no
                // core session fails with SignedOutException.
                null -> promiseFail(IllegalArgumentException())
                else -> this.getApplication<DrateNixNoteApplication>()
                        .userSessionCore
                        ?.promiseGenericListUserGroupMembers(selectedClass.id)
                        ?: promiseFail(SignedOutException())
            }
        }
    }
}
