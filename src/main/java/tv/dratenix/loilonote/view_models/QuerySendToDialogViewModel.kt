/*
 * Fetches the current course's member list for a send-to dialog. The first load goes through
 * submit and a reload through resubmit. Both share one promise builder, so they differ only in
 * which base-class method they call.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.CourseMemberList
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.promise.Promise
import tv.dratenix.promise.kotlin.promiseFail

class QuerySendToDialogViewModel(
        application: Application
) : SingleTaskViewModel<CourseMemberList, Unit>(application) {
    fun loadCurrentCourseMemberList() {
        submit {
            promise()
        }
    }

    fun reloadCurrentCourseMemberList() {
        resubmit {
            promise()
        }
    }

    /**
     * Reads the user session each time it is called, so signing out between a load and a reload
     * makes the later task fail with SignedOutException.
     */
    private fun promise(): Promise<CourseMemberList> {
        val application = this.getApplication<DrateNixNoteApplication>()
        val session = application.userSession
        return when (session) {
            null -> promiseFail(SignedOutException())
            else -> session.promiseListCurrentCourseMembers()
        }
    }
}
