/*
 * Submits one Unit task that checks a teacher's password against the core session for a
 * quick-login dialog.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.session.promiseGenericValidateTeacherPassword
import tv.dratenix.promise.kotlin.promiseFail

class QuickLoginValidateTeacherPasswordDialogViewModel(
        application: Application
) : SingleTaskViewModel<Unit, Unit>(application) {
    fun validateTeacherPassword(teacherPassword: String?) {
        submit {
            when (teacherPassword) {
                // A null password fails with IllegalArgumentException before the session is read.
                // Only a non-null password with no core session fails with SignedOutException.
                null -> promiseFail(IllegalArgumentException())
                else -> this.getApplication<DrateNixNoteApplication>().userSessionCore
                        ?.promiseGenericValidateTeacherPassword(teacherPassword)
                        ?: promiseFail(SignedOutException())
            }
        }
    }
}
