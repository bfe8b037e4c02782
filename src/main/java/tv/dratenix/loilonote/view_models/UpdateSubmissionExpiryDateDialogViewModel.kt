/*
 * Sends a new expiry date for one submission through the user session as a single submitted task.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import java.util.Date
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.promise.kotlin.promiseFail

class UpdateSubmissionExpiryDateDialogViewModel(application: Application) :
    SingleTaskViewModel<Date?, Unit>(application) {
    fun updateExpiryDateInSubmission(courseId: Long?, submissionNumber: Long?, expiryDate: Date?) = submit {
        // Any null argument fails the task with IllegalArgumentException before the session is
        // checked, so a missing date gives that error even when signed out.
        if (courseId == null || submissionNumber == null || expiryDate == null) {
            return@submit promiseFail(IllegalArgumentException())
        }

        val userSession = (getApplication() as DrateNixNoteApplication).userSession ?: return@submit promiseFail(
            SignedOutException()
        )

        userSession.promiseUpdateExpiryDateInSubmission(courseId, submissionNumber, expiryDate)
    }
}
