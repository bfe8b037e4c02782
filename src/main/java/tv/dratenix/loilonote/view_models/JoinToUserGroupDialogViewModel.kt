/*
 * Joins the signed-in user to a user group, passing only the group's id, as this dialog's single
 * task; a successful result carries no value. A null group fails with IllegalArgumentException
 * before the session is read, and a missing session fails with SignedOutException.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application

import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.UserGroupTag
import tv.dratenix.promise.kotlin.promiseFail

class JoinToUserGroupDialogViewModel(application: Application)
  : SingleTaskViewModel<Unit, Unit>(application) {
  fun joinToUserGroup(userGroup: UserGroupTag?) {
    this.submit {
      if (userGroup == null) {
        return@submit promiseFail(IllegalArgumentException())
      }

      val userSession = (this.getApplication() as DrateNixNoteApplication).userSession

      return@submit if (userSession != null) {
        userSession.promiseJoinToUserGroup(userGroup.id)
      } else {
        promiseFail(SignedOutException())
      }
    }
  }
}
