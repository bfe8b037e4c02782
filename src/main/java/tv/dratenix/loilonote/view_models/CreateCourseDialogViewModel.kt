/*
 * Turns a request to create a course for a user group and subject into one promise handed to
 * submit. The promise resolves to the new Course returned by the signed-in session.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.SubjectTag
import tv.dratenix.loilonote.model.UserGroupTag
import tv.dratenix.promise.kotlin.promiseFail

class CreateCourseDialogViewModel(application: Application): SingleTaskViewModel<Course, Unit>(application) {
    fun createCourse(userGroup: UserGroupTag?, subject: SubjectTag?) {
        submit {
            // Both inputs are required. A null is reported as a failed promise rather than a
            // thrown exception, so the caller sees it through the task's result.
            if (userGroup == null || subject == null) {
                return@submit promiseFail(IllegalArgumentException())
            } else {
                val session = getApplication<DrateNixNoteApplication>().userSession
                if (session != null) {
                    return@submit session.promiseCreateCourse(userGroup, subject)
                } else {
                    return@submit promiseFail(SignedOutException())
                }
            }
        }
    }
}
