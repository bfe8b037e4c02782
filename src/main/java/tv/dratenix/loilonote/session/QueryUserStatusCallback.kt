/*
 * Merges two UserInfo lists from a joined promise into a map keyed by user id.
 */
package tv.dratenix.loilonote.session

import android.support.v4.util.ArrayMap
import tv.dratenix.loilonote.model.UserInfo
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer

internal object QueryUserStatusCallback : SuccessCallback<List<ArrayList<UserInfo>>, ArrayMap<Long, UserInfo>> {
  override fun run(params: SuccessParams<List<ArrayList<UserInfo>>>): Deferred<ArrayMap<Long, UserInfo>> {
    return defer {
      val res0 = params.value[0]
      val res1 = params.value[1]
      ArrayMap<Long, UserInfo>().also { result ->
        res1.forEach { result[it.user.id] = it }
        // The first list is written last, so on a duplicate id its entry replaces the second
        // list's; at least two results are needed.
        res0.forEach { result[it.user.id] = it }
      }
    }
  }
}
