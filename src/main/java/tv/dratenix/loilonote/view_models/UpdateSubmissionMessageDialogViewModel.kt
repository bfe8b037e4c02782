/*
 * Updates the message of one submission through the user session as a single submitted task.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.promise.kotlin.promiseFail

class UpdateSubmissionMessageDialogViewModel(application: Application) :
    SingleTaskViewModel<String?, Unit>(application) {
    fun updateMessageInSubmission(courseId: Long?, submissionNumber: Long?, message: String?) = submit {
        // Null arguments fail with IllegalArgumentException, and only after that does a missing
        // session give SignedOutException.
        if (courseId == null || submissionNumber == null || message == null) {
            return@submit promiseFail(IllegalArgumentException())
        }

        val userSession = (getApplication() as DrateNixNoteApplication).userSession ?: return@submit promiseFail(
            SignedOutException()
        )

        // Smart casts make all three arguments non-null here.
        userSession.promiseUpdateMessageInSubmission(courseId, submissionNumber, message)
    }
}
