/*
 * Creates a new submission for a course with a message and an optional expiry date. The submitted
 * promise yields SubmissionHeadlineAndClock, or it fails when the course id or the session is
 * missing.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application

import java.util.Date

import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.SubmissionHeadlineAndClock
import tv.dratenix.promise.kotlin.promiseFail

class MakeNewSubmissionDialogViewModel(application: Application) : SingleTaskViewModel<SubmissionHeadlineAndClock, Unit>(application) {

    fun makeNewSubmission(courseId: Long?, submissionMessage: String?, expiryDate: Date?) {
        submit {
            if (courseId == null) {
                return@submit promiseFail(IllegalArgumentException())
            }
            // A null message is sent as an empty string, while a null expiry date is passed
            // through as null.
            getApplication<DrateNixNoteApplication>().userSession?.promiseMakeNewSubmission(courseId, submissionMessage ?: "", expiryDate)
                    ?: promiseFail(SignedOutException())
        }
    }
}
