/*
 * Deletes a course through the signed-in session as a single submitted task with a Unit result.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.promise.kotlin.promiseFail

class DeleteCourseDialogViewModel(application: Application): SingleTaskViewModel<Unit, Unit>(application) {
    fun deleteCourse(course: Course?) {
        submit {
            when {
                course == null -> promiseFail(IllegalArgumentException())
                else -> (getApplication() as DrateNixNoteApplication).userSession?.let {
                    it.promiseDeleteCourse(course)
                } ?: promiseFail(SignedOutException())
            }
        }
    }
}
