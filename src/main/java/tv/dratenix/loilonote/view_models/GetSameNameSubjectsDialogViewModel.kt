/*
 * Runs one asynchronous lookup of the subjects that share a given name within a user group,
 * through the signed-in user session, as the single task of this dialog's view model. Bad input or
 * a missing session becomes a failed promise rather than a thrown exception.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application

import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.UserGroupTag
import tv.dratenix.loilonote.session.SameNameSubjects
import tv.dratenix.promise.kotlin.promiseFail

class GetSameNameSubjectsDialogViewModel(application: Application)
  : SingleTaskViewModel<SameNameSubjects, Unit>(application) {
  fun loadSameNAmeSubjects(userGroup: UserGroupTag?, subjectName: String?) {
    this.submit {
      if (userGroup != null && subjectName != null) {
        val userSession = (this.getApplication() as DrateNixNoteApplication).userSession

        return@submit if (userSession != null) {
          userSession.promiseGetSameNameSubjects(userGroup, subjectName)
        } else promiseFail(SignedOutException())
      }

      // Reached only when the group or the name is null, so the task fails with
      // IllegalArgumentException.
      return@submit promiseFail(IllegalArgumentException())
    }
  }
}
