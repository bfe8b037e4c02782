/*
 * Fetches the list of ArchivedCourses from the signed-in user session as this view model's single
 * submitted task.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.ArchivedCourses
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.promise.kotlin.promiseFail

class ArchivedYearsLoadingDialogViewModel(application: Application)
    : SingleTaskViewModel<ArrayList<ArchivedCourses>, Unit>(application)
{
    fun loadArchivedCourses()
    {
        submit {
            val session = getApplication<DrateNixNoteApplication>().userSession
            // When nobody is signed in, the task fails with SignedOutException instead of starting
            // a request.
            if (session != null) {
                session.promiseGetArchivedCourses()
            } else promiseFail(SignedOutException())
        }
    }
}
