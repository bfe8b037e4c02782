/*
 * Loads the other courses that share a subject with a given course. A single block passed to
 * submit returns the session's promise, or a failed one.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application

import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.promise.kotlin.promiseFail

class ListOtherCourseBySubjectDialogViewModel(application: Application) : SingleTaskViewModel<ArrayList<Course>, Unit>(application) {

  fun loadListOtherCourseBySubject(course: Course?) {
    submit {
      // A null course fails fast with IllegalArgumentException before the session is looked up.
      if (course == null) {
        return@submit promiseFail(IllegalArgumentException())
      }
      getApplication<DrateNixNoteApplication>().userSession?.promiseListOtherCoursesBySubject(course) ?: promiseFail(SignedOutException())
    }
  }
}
