/*
 * Builds a UserInfo list from a JSON array of entries that hold an id and a status. Each kept
 * entry's user is looked up through the core, paired with its status and appended to one list,
 * which the loop's success step returns.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.UserInfo
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.ForEachOp
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.ResponseJsonArray
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseForEach
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.kotlin.getNamedLong
import tv.dratenix.utils.kotlin.safeAsJsonObject

internal class ListStudentStatusCallback internal constructor(
        private val core: UserSessionCore,
        private val withoutMe: Boolean
) : SuccessCallback<ResponseJsonArray, ArrayList<UserInfo>> {

    override fun run(params: SuccessParams<ResponseJsonArray>): Deferred<ArrayList<UserInfo>> {
        val body = params.value.body
        val list = ArrayList<UserInfo>()
        // Read once per run and compared with each entry's id when withoutMe is set.
        val userId = core.signedInUser.user.userId

        return promiseForEach(body) {
            val item = it.value.safeAsJsonObject() ?: return@promiseForEach deferSuccess(ForEachOp.CONTINUE)

            val id = item.getNamedLong("id")
            // An id of 0 and, when withoutMe is true, the signed-in user's own entry are skipped
            // without a lookup.
            if (id == 0L || (withoutMe && id == userId)) {
                return@promiseForEach deferSuccess(ForEachOp.CONTINUE)
            }

            val status = item.getNamedUserStatus("status")

            // A failed lookup is logged and replaced by a UserTag holding only the id, so the
            // entry is still added.
            core.promiseRetrieveUser(id).failed {
                LoiLog.w("Failed to retrieve user($id)", it.exception)
                // User の取得に失敗しても投げない
                deferSuccess(UserTag(id))
            }.succeeded {
                defer {
                    list.add(UserInfo(it.value, status))
                    ForEachOp.CONTINUE
                }
            }.get(it)
        }.succeeded {
            defer {
                list
            }
        }.get(params)
    }
}
