/*
 * Loads the list of user groups from the signed-in session. A first load goes through submit and a
 * reload through resubmit. Both build their promise with the shared private helper, so the session
 * check and the request stay the same.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.UserGroupTag
import tv.dratenix.promise.Promise
import tv.dratenix.promise.kotlin.promiseFail

/**
 * ユーザーグループ一覧を取得する ViewModel
 */
class SelectUserGroupContentViewModel(application: Application) : SingleTaskViewModel<List<UserGroupTag>, Unit>(application) {

    /**
     * UserGroupTag リストの取得を要求する
     */
    fun loadListUserGroup() {
        submit {
            promise()
        }
    }

    /**
     * UserGroupTag リストの再読み込みを要求する
     */
    fun reloadListUserGroup() {
        resubmit {
            promise()
        }
    }

    /**
     * UserGroupTag リスト取得の Promise を生成する
     */
    private fun promise(): Promise<List<UserGroupTag>> {
        // A missing session gives a failed promise instead of a thrown exception, so it takes the
        // same failure path as a failed request.
        val userSession = (getApplication<Application>() as DrateNixNoteApplication).userSession
            ?: return promiseFail(SignedOutException())

        return userSession.promiseListUserGroups()
    }
}
