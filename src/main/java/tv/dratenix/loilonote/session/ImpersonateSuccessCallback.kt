/*
 * Success handler for the impersonate request; it defers an ImpersonateResultTask, which applies
 * the response to the core's session.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.ResponseJsonObject
import tv.dratenix.promise.kotlin.defer

internal class ImpersonateSuccessCallback(
        val core: UserSessionCore
) : SuccessCallback<ResponseJsonObject, Unit> {
    override fun run(params: SuccessParams<ResponseJsonObject>) = defer(ImpersonateResultTask(this, params))
}
