/*
 * Requests the existing user groups with the client and token from the preceding step and yields
 * the raw JSON array response, whose type matches what ListUserGroupsCallback takes.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.napis.getExistingUserGroups
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.ResponseJsonArray

internal object ListUserGroupsFunction : (SuccessParams<HttpClientAndToken>) -> Deferred<ResponseJsonArray> {
  override fun invoke(params: SuccessParams<HttpClientAndToken>): Deferred<ResponseJsonArray> {
    return params.value.client.getExistingUserGroups(params.value.token).asJsonArray().promise().get(params)
  }
}
