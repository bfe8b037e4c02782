/*
 * Deletes the submission named by a headline, using only its course id and number, through the
 * signed-in session as one submitted task.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.SubmissionHeadline
import tv.dratenix.promise.kotlin.promiseFail

class DeleteSubmissionDialogViewModel(application: Application): SingleTaskViewModel<Unit, Unit>(application) {
    fun deleteSubmission(headline: SubmissionHeadline?) {
        submit {
            when {
                headline == null -> promiseFail(IllegalArgumentException())
                else -> (getApplication() as DrateNixNoteApplication).userSession?.let {
                    it.promiseDeleteSubmission(headline.courseId, headline.number)
                } ?: promiseFail(SignedOutException())
            }
        }
    }
}
