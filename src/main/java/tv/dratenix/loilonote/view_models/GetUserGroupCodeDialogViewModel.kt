/*
 * Fetches the code of a given user group as this dialog's single task, with the String code as the
 * result.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application

import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.promise.kotlin.promiseFail

class GetUserGroupCodeDialogViewModel(application: Application)
  : SingleTaskViewModel<String, Unit>(application) {
  fun loadUserGroupCode(userGroupId: Long?) {
    this.submit {
      val userSession = (this.getApplication() as DrateNixNoteApplication).userSession

      // The session is checked before the id, so a signed-out user gets SignedOutException even
      // when the id is also missing.
      if (userSession != null) {
        // Null and zero are both treated as no group; either one fails with NullPointerException,
        // and the session is not called.
        if (userGroupId != null && userGroupId != 0L) {
          return@submit userSession.promiseGetUserGroupCode(userGroupId)
        } else {
          return@submit promiseFail(NullPointerException())
        }
      } else {
        return@submit promiseFail(SignedOutException())
      }
    }
  }
}
