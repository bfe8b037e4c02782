/*
 * Creates a new subject by name, plus a course for it in the given user group, with one session
 * call. The result is delivered through submit as a promise of the resulting Course.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.UserGroupTag
import tv.dratenix.promise.kotlin.promiseFail

class CreateSubjectAndCourseDialogViewModel(application: Application): SingleTaskViewModel<Course, Unit>(application) {
    fun createSubjectAndCourse(userGroup: UserGroupTag?, subjectName: String?) {
        submit {
            // Unlike the course dialog, the subject arrives as a raw name rather than a
            // SubjectTag. If either argument is null, the task fails with
            // IllegalArgumentException.
            if (userGroup == null || subjectName == null) {
                return@submit promiseFail(IllegalArgumentException())
            } else {
                val session = getApplication<DrateNixNoteApplication>().userSession
                if (session != null) {
                    return@submit session.promiseCreateSubjectAndCourse(userGroup, subjectName)
                } else {
                    return@submit promiseFail(SignedOutException())
                }
            }
        }
    }
}
