/*
 * Turns a JSON array response into UserGroupTag entries sorted by name, skipping only elements
 * that are not JSON objects.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.UserGroupTag
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.ResponseJsonArray
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.utils.kotlin.getNamedLong
import tv.dratenix.utils.kotlin.getNamedString
import tv.dratenix.utils.kotlin.safeAsJsonObject

internal object ListUserGroupsCallback : SuccessCallback<ResponseJsonArray, List<UserGroupTag>> {
  override fun run(params: SuccessParams<ResponseJsonArray>): Deferred<List<UserGroupTag>> {
    return defer {
      val body = params.value.body
      ArrayList<UserGroupTag>(body.mapNotNull {
        val obj = it.safeAsJsonObject() ?: return@mapNotNull null

        // Unlike the member list, an id of 0 is kept; a missing name becomes an empty string and
        // sorts first.
        return@mapNotNull UserGroupTag(
            id = obj.getNamedLong("id"),
            name = obj.getNamedString("name") ?: ""
        )
      }).apply { sortBy { it.name } }
    }
  }
}
