/*
 * Looks up a user group from a code as this dialog's single task, through the signed-in session. A
 * null code fails with IllegalArgumentException, and a missing session fails with
 * SignedOutException; neither reaches the session call.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application

import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.UserGroupTag
import tv.dratenix.promise.kotlin.promiseFail

class GetUserGroupByCodeDialogViewModel(application: Application)
  : SingleTaskViewModel<UserGroupTag, Unit>(application) {
  fun loadUserGroupByCode(code: String?) {
    this.submit {
      if (code != null) {
        val userSession = (this.getApplication() as DrateNixNoteApplication).userSession

        return@submit if (userSession != null) {
          userSession.promiseGetUserGroupByCode(code)
        } else {
          promiseFail(SignedOutException())
        }
      }

      return@submit promiseFail(IllegalArgumentException())
    }
  }
}
