/*
 * Loads, for a dialog, the courses of a user group that the current user does not own. It does
 * this by passing one promise-producing block to the inherited submit of SingleTaskViewModel.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application

import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.UserGroupTag
import tv.dratenix.promise.kotlin.promiseFail

class ListNotOwnCourseDialogViewModel(application: Application) : SingleTaskViewModel<ArrayList<Course>, Unit>(application) {

    fun loadListNotOwnCourseByUserGroup(group: UserGroupTag?) {
        submit {
            if (group == null) {
                return@submit promiseFail(IllegalArgumentException())
            }
            val userSession = getApplication<DrateNixNoteApplication>().userSession

            // With no signed-in session the elvis turns the null into a failed promise, so callers
            // get SignedOutException rather than a null result.
            userSession?.promiseListNotOwnCourseByUserGroup(group.id) ?: promiseFail(SignedOutException())
        }
    }
}
