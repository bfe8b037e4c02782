/*
 * Reloads the status of users in a course as a map keyed by Long. It calls resubmit rather than
 * submit, and the session's query supplies the map.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application

import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.UserInfo
import tv.dratenix.promise.kotlin.promiseFail
import tv.dratenix.promise.kotlin.promiseSuccess

class ListStatusViewModel(application: Application) : SingleTaskViewModel<Map<Long, UserInfo>, Unit>(application) {

    fun reloadUserStatus(courseId: Long) {
        resubmit {
            // A zero course id short-circuits to an empty map, so no session is needed and no
            // query is made.
            if (courseId == 0L) {
                promiseSuccess(emptyMap<Long, UserInfo>())
            } else {
                // The explicit type argument is needed because the early return leaves the lambda
                // without its usual inferred result type.
                val userSession = getApplication<DrateNixNoteApplication>().userSession ?: return@resubmit promiseFail<Map<Long, UserInfo>>(SignedOutException())
                userSession.promiseQueryUserStatus(courseId)
            }
        }
    }

}
