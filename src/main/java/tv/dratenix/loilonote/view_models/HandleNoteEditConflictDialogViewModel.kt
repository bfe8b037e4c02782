/*
 * Asks the signed-in session to resolve note edit conflicts as this dialog's single task, and
 * yields a String when it succeeds. With no session the task fails with SignedOutException, and no
 * request is made.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application

import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.promise.kotlin.promiseFail

class HandleNoteEditConflictDialogViewModel(application: Application)
  : SingleTaskViewModel<String, Unit>(application) {
  fun resolveNoteEditConflict() {
    this.submit {
      val userSession = (this.getApplication() as DrateNixNoteApplication).userSession

      return@submit if (userSession != null) {
        userSession.promiseResolveNoteEditConflicts()
      } else promiseFail(SignedOutException())
    }
  }
}
