/*
 * Lists the teachers in the school for a quick-login dialog, as an ArrayList of UserTag. The first
 * load uses submit and a reload uses resubmit. Both call the same private builder.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.loilonote.session.promiseGenericListTeachersInSchool
import tv.dratenix.promise.Promise
import tv.dratenix.promise.kotlin.promiseFail

class QuickLoginSelectTeacherDialogViewModel(
        application: Application
) : SingleTaskViewModel<ArrayList<UserTag>, Unit>(application) {
    fun loadGenericListTeachersInSchool() {
        submit {
            promise()
        }
    }

    fun reloadGenericListTeachersInSchool() {
        resubmit {
            promise()
        }
    }

    /**
     * The core session is read on every call. When it is absent, the task fails with
     * SignedOutException rather than returning an empty list.
     */
    private fun promise(): Promise<ArrayList<UserTag>> {
        return this.getApplication<DrateNixNoteApplication>()
                .userSessionCore
                ?.promiseGenericListTeachersInSchool()
                ?: promiseFail(SignedOutException())
    }
}
