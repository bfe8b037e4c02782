/*
 * Runs the wrapped function under promiseRepeat with AutoRenewalAuthTokenUntilCallback, which
 * reruns it after a 401 once the captured token has been expired.
 */
package tv.dratenix.loilonote.session

import java.util.concurrent.atomic.AtomicReference

import tv.dratenix.napis.SignedInToken
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.promiseRepeat

class AutoRenewalAuthTokenRunner(
        val core: UserSessionCore,
        val function: (SuccessParams<HttpClientAndToken>) -> Deferred<*>
) : (WhenParams) -> Deferred<*> {
    override fun invoke(params: WhenParams): Deferred<*> {
        val maxRetries = 2
        // A new holder is made on each invoke and shared by the repeat step and the until
        // callback, so concurrent calls keep separate tokens.
        val signedInTokenHolder = AtomicReference<SignedInToken?>()
        return promiseRepeat(AutoRenewalRequest(this, signedInTokenHolder))
                .until(AutoRenewalAuthTokenUntilCallback(this, maxRetries, signedInTokenHolder))
                .get(params)
    }
}
