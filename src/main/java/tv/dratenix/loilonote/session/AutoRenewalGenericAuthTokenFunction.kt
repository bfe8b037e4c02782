package tv.dratenix.loilonote.session

import java.util.concurrent.atomic.AtomicReference

import tv.dratenix.napis.SignedInToken
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.promiseRepeat

/**
 * AutoRenewalGenericAuthTokenRunner for code already on the sign-in scheduler: the generic token is
 * ensured without queuing on that scheduler again (RenewalAttempt), and a 401 expires it and runs
 * the function once more (RenewalRetryCallback).
 */
internal class AutoRenewalGenericAuthTokenFunction(
        val core: UserSessionCore,
        val function: (SuccessParams<HttpClientAndToken>) -> Deferred<*>
) : (WhenParams) -> Deferred<*> {
    override fun invoke(params: WhenParams): Deferred<*> {
        // Bounds how many times a 401 leads to another run before the failure is kept.
        val maxRetries = 2
        // One holder per invocation, shared by RenewalAttempt and RenewalRetryCallback, so the
        // retry knows which token was used.
        val signedInTokenHolder = AtomicReference<SignedInToken?>()
        return promiseRepeat(RenewalAttempt(this, signedInTokenHolder))
                .until(RenewalRetryCallback(this, maxRetries, signedInTokenHolder))
                .get(params)
    }
}
