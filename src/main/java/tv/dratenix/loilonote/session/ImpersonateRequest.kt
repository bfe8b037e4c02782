/*
 * Sends the impersonate call for step.userId with the client and token supplied by the core's
 * auto-renewing generic-token wrapper, and resolves with the JSON response.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.napis.impersonate
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.ResponseJsonObject

internal class ImpersonateRequest(
        private val step: ImpersonateStep
) : (SuccessParams<HttpClientAndToken>) -> Deferred<ResponseJsonObject> {
    override fun invoke(it: SuccessParams<HttpClientAndToken>): Deferred<ResponseJsonObject> {
        return it.value.client.impersonate(it.value.token, step.userId).asJsonObject(true).promise()
                .get(it)
    }
}
