/*
 * Decides after each renewal pass whether to run it again, retrying only on a 401 for which a
 * token was recorded and while fewer than maxRetries passes have been counted.
 */
package tv.dratenix.loilonote.session

import java.util.concurrent.atomic.AtomicReference
import tv.dratenix.napis.SignedInToken
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.UntilCallback
import tv.dratenix.promise.UntilParams
import tv.dratenix.promise.http.HttpResponseException
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.utils.ExponentialBackoff

internal class RenewalRetryCallback(private val outer: AutoRenewalGenericAuthTokenFunction,
                                    private val maxRetries: Int,
                                    private val signedInTokenHolder: AtomicReference<SignedInToken?>) :
        UntilCallback {
    // true ends the loop; false retries after expiring the token the server rejected
    override fun run(params: UntilParams): Deferred<*> = defer {
        val index = params.index
        val result = params.asResult()
        val cancelToken = result.cancelToken

        if (cancelToken.isCanceled)
            return@defer true

        // A pass that ended without an exception finishes the loop.
        val exception = result.exception ?: return@defer true

        outer.core.networkStatus.ensureOnline()
        // num is the count before this call: with maxRetries 3, num 0 retries at once, 1 sleeps
        // with backoff step 0, 2 sleeps with step 1, and 3 stops.
        val num = index.andIncrement

        if (num >= maxRetries) {
            return@defer true
        } else if (exception is HttpResponseException && exception.code == 401) {
            // Clearing the holder means a second 401 with no freshly recorded token ends the loop
            // instead of expiring again.
            val expiredToken: SignedInToken? = signedInTokenHolder.getAndSet(null)
            if (expiredToken != null) {
                outer.core.signedInUser.expireGenericToken(expiredToken.authToken)
                if (num > 0) {
                    ExponentialBackoff.sleep(num - 1)
                }
                return@defer false
            }
        }

        true
    }
}
