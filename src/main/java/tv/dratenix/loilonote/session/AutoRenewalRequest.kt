/*
 * Runs one pass of a repeated, token-renewing request: it ensures a signed-in token through the
 * shared core, then runs the step's function with socket-timeout retries using that token.
 */
package tv.dratenix.loilonote.session

import java.util.concurrent.atomic.AtomicReference

import tv.dratenix.napis.SignedInToken
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.RepeatParams
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams

internal class AutoRenewalRequest(
        private val step: AutoRenewalAuthTokenRunner,
        private val signedInTokenHolder: AtomicReference<SignedInToken?>
) : (RepeatParams) -> Deferred<*> {
    override fun invoke(it: RepeatParams): Deferred<*> {
        return step.core.promiseEnsureToken()
                .succeeded(object : SuccessCallback<SignedInToken, Any?> {
                    override fun run(params: SuccessParams<SignedInToken>): Deferred<Any?> {
                        // Stored before the request runs, so the caller's holder always has the
                        // token used by the latest pass.
                        signedInTokenHolder.set(params.value)
                        return step.core
                                .promiseRunWithRetrySocketTimeout(params.value, step.function)
                                .get(params)
                    }
                })
                .get(it)
    }
}
