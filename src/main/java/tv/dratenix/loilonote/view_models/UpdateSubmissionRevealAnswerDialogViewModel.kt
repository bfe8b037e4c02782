/*
 * Changes the RevealAnswer setting of one submission through the user session, run as a single
 * submitted task.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.napis.RevealAnswer
import tv.dratenix.promise.kotlin.promiseFail

class UpdateSubmissionRevealAnswerDialogViewModel(application: Application) :
    SingleTaskViewModel<RevealAnswer?, Unit>(application) {
    fun updateRevealAnswerInSubmission(courseId: Long?, submissionNumber: Long?, revealAnswer: RevealAnswer?) = submit {
        // The checks run in order: null arguments give IllegalArgumentException, then a missing
        // session gives SignedOutException, and only then is the update promise returned.
        if (courseId == null || submissionNumber == null || revealAnswer == null) {
            return@submit promiseFail(IllegalArgumentException())
        }

        val userSession = (getApplication() as DrateNixNoteApplication).userSession ?: return@submit promiseFail(
            SignedOutException()
        )

        userSession.promiseUpdateRevealAnswerInSubmission(courseId, submissionNumber, revealAnswer)
    }
}
