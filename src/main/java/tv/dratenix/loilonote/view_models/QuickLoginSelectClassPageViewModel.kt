/*
 * Reloads the grades list for the quick-login class page through resubmit, with an ArrayList of
 * Grade as the result.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.Grade
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.session.promiseGenericListGrades
import tv.dratenix.promise.kotlin.promiseFail

class QuickLoginSelectClassPageViewModel(
        application: Application
) : SingleTaskViewModel<ArrayList<Grade>, Unit>(application) {
    fun reloadGenericListGrades() {
        resubmit {
            // With no core session, the safe call gives null and the elvis turns it into a
            // SignedOutException failure, so no list request is made.
            this.getApplication<DrateNixNoteApplication>()
                    .userSessionCore
                    ?.promiseGenericListGrades()
                    ?: promiseFail(SignedOutException())
        }
    }
}
