/*
 * Copies a note into another course as a single task, passing a suffix to the user session's copy
 * call.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application

import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.NoteTag
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.promise.kotlin.promiseFail

class NoteCopyProgressDialogViewModel(application: Application) : SingleTaskViewModel<Unit, Unit>(application) {
  fun copyNote(sourceNote: NoteTag?, destinationCourseId: Long?, suffix: String?) {
    submit {
      // All three arguments are required, and any null one fails the task with
      // IllegalArgumentException.
      if (sourceNote == null || destinationCourseId == null || suffix == null) {
        // The explicit Unit type argument makes the early-exit promise match the task's Unit
        // result.
        return@submit promiseFail<Unit>(IllegalArgumentException())
      }

      // A missing session fails the task with SignedOutException before the copy is requested.
      val userSession = (getApplication() as DrateNixNoteApplication).userSession
        ?: return@submit promiseFail<Unit>(SignedOutException())

      userSession.promiseCopyNote(sourceNote, destinationCourseId, suffix)
    }
  }
}
