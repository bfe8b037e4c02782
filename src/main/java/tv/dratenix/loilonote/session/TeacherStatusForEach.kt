/*
 * Acts as the per-element body of a for-each over a JSON array of status entries, appending one
 * UserInfo per kept entry to a list owned by the caller. It keeps no result of its own, so the
 * caller must read that same list after the loop.
 */
package tv.dratenix.loilonote.session

import com.google.gson.JsonElement
import tv.dratenix.loilonote.model.UserInfo
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.ForEachOp
import tv.dratenix.promise.ForEachParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.kotlin.getNamedLong
import tv.dratenix.utils.kotlin.safeAsJsonObject

internal class TeacherStatusForEach internal constructor(
        private val core: UserSessionCore,
        private val withoutMe: Boolean,
        private val currentUserId: Long,
        private val list: ArrayList<UserInfo>
) : (ForEachParams<JsonElement, Unit>) -> Deferred<ForEachOp> {

    override fun invoke(params: ForEachParams<JsonElement, Unit>): Deferred<ForEachOp> {
        val item = params.value.safeAsJsonObject() ?: return deferSuccess(ForEachOp.CONTINUE)

        val id = item.getNamedLong("id")
        // Non-object elements, an id of 0, and the current user's own id when withoutMe is set are
        // all skipped with CONTINUE.
        if (id == 0L || (withoutMe && id == currentUserId)) {
            return deferSuccess(ForEachOp.CONTINUE)
        }

        val status = item.getNamedUserStatus("status")

        // A lookup failure still yields an entry, built from a bare UserTag.
        return core.promiseRetrieveUser(id).failed {
            LoiLog.w("Failed to retrieve user($id)", it.exception)
            // User の取得に失敗しても投げない
            deferSuccess(UserTag(id))
        }.succeeded {
            defer {
                list.add(UserInfo(it.value, status))
                ForEachOp.CONTINUE
            }
        }.get(params)
    }
}
