/*
 * Reloads the details of one submission within a course as this view model's task. It uses
 * resubmit, not submit as the dialog view models do, and it reports bad ids and a missing session
 * as failed promises.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application

import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.SubmissionDetails
import tv.dratenix.promise.kotlin.promiseFail

class ListDocumentViewModel(application: Application)
  : SingleTaskViewModel<SubmissionDetails, Unit>(application) {
  fun reloadSubmissionDetails(courseId: Long, submissionNumber: Long) {
    this.resubmit {
      // Both parameters are non-null Longs, so zero is the only value treated as unset; for
      // example, courseId 5 with submissionNumber 0 fails with IllegalArgumentException and the
      // session is not read.
      if (courseId != 0L && submissionNumber != 0L) {
        val userSession = (this.getApplication() as DrateNixNoteApplication).userSession

        if (userSession != null) {
          return@resubmit userSession.promiseGetSubmissionDetails(courseId, submissionNumber)
        } else {
          return@resubmit promiseFail(SignedOutException())
        }
      } else {
        return@resubmit promiseFail(IllegalArgumentException())
      }
    }
  }
}
