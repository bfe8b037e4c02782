/*
 * Loads the archived courses of one year that are not the caller's own. It does this as this view
 * model's single submitted task. The year and the caller's course list go to the signed-in user
 * session. A missing session fails the task.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.promise.kotlin.promiseFail

class ArchivedNotOwnCourseLoadingDialogViewModel(application: Application)
    : SingleTaskViewModel<ArrayList<Course>, Unit>(application)
{
    fun loadArchivedNotOwnCoursesOfYear(year: Int?, myCourses: List<Course>?)
    {
        submit {
            // Either argument being null fails the task with IllegalArgumentException before the
            // session is looked up.
            if (year == null || myCourses == null) {
                promiseFail(IllegalArgumentException())
            } else {
                val session = getApplication<DrateNixNoteApplication>().userSession
                if (session != null) {
                    session.promiseGetArchivedNotOwnCoursesOfYear(year, myCourses)
                } else promiseFail(SignedOutException())
            }
        }
    }
}
