/*
 * Loads subject-name suggestions for a user group as a single task whose result is a list of
 * strings.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application

import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.UserGroupTag
import tv.dratenix.promise.kotlin.promiseFail

class NewSubjectContentViewModel(application: Application) : SingleTaskViewModel<List<String>, Unit>(application) {
  fun loadListSubjectSuggestionNames(group: UserGroupTag?) {
    return this.submit {
      // A null group fails the task with IllegalArgumentException.
      if (group == null) {
        return@submit promiseFail(IllegalArgumentException())
      }

      val session = (getApplication() as DrateNixNoteApplication).userSession
      // The group's id selects the suggestions. If there is no session, the task fails with
      // SignedOutException.
      session?.promiseListSubjectSuggestionNames(group.id) ?: promiseFail(SignedOutException())
    }
  }
}
