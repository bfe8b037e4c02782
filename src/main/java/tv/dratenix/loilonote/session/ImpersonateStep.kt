/*
 * Starts impersonation of userId by running ImpersonateRequest through the core's auto-renewing
 * generic-token wrapper, which supplies the client and token.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.http.ResponseJsonObject

internal class ImpersonateStep(
        val core: UserSessionCore,
        val userId: Long
) : (WhenParams) -> Deferred<ResponseJsonObject> {
    override fun invoke(it: WhenParams) =
            core.unsafePromiseRunWithAutoRenewalGenericAuthToken(ImpersonateRequest(this)).get(it)
}
