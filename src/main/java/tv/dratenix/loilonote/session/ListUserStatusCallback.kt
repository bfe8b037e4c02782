/*
 * Merges two UserInfo lists from a joined promise into one list.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.UserInfo
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer

internal object ListUserStatusCallback : SuccessCallback<List<ArrayList<UserInfo>>, ArrayList<UserInfo>> {
  override fun run(params: SuccessParams<List<ArrayList<UserInfo>>>): Deferred<ArrayList<UserInfo>> {
    return defer {
      // Needs at least two results; the second list goes before the first, so [a] and [b] become
      // [b, a].
      val res0 = params.value[0]
      val res1 = params.value[1]
      ArrayList<UserInfo>().also { result ->
        result.addAll(res1)
        result.addAll(res0)
      }
    }
  }
}
