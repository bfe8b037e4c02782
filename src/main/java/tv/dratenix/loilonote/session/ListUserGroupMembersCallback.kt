/*
 * Turns a JSON array response into UserTag entries in response order. It skips elements that are
 * not objects or whose id is 0, and a missing name becomes an empty string.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.ResponseJsonArray
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.utils.kotlin.getNamedLong
import tv.dratenix.utils.kotlin.getNamedString
import tv.dratenix.utils.kotlin.safeAsJsonObject

internal object ListUserGroupMembersCallback : SuccessCallback<ResponseJsonArray, ArrayList<UserTag>> {
  override fun run(params: SuccessParams<ResponseJsonArray>): Deferred<ArrayList<UserTag>> {
    return defer {
      val body = params.value.body
      ArrayList<UserTag>(body.mapNotNull { el ->
        val obj = el.safeAsJsonObject() ?: return@mapNotNull null

        val id = obj.getNamedLong("id")
        // An id of 0 drops the element, so [{id:0},{id:7}] gives one tag.
        if (id == 0L) return@mapNotNull null

        UserTag(
            id = id,
            name = obj.getNamedString("name") ?: ""
        )
      })
    }
  }
}
