/*
 * Decides after each attempt whether the token-renewing repeat loop stops (true) or runs again
 * (false). Only a 401 HttpResponseException, with a captured token and retries left, causes a
 * rerun, and that token is expired first.
 */
package tv.dratenix.loilonote.session

import java.util.concurrent.atomic.AtomicReference

import tv.dratenix.napis.SignedInToken
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.ResultParams
import tv.dratenix.promise.UntilCallback
import tv.dratenix.promise.UntilParams
import tv.dratenix.promise.http.HttpResponseException
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.utils.ExponentialBackoff

class AutoRenewalAuthTokenUntilCallback(
        private val parent: AutoRenewalAuthTokenRunner,
        private val maxRetries: Int,
        private val signedInTokenHolder: AtomicReference<SignedInToken?>
) : UntilCallback {
    override fun run(params: UntilParams): Deferred<*> = defer<Boolean> {
        val retry = params.index
        val result = (params as ResultParams<*>).asResult()
        if (result.cancelToken.isCanceled) return@defer true
        val ex = result.exception ?: return@defer true

        // ネットワークの接続状態をチェック
        parent.core.networkStatus.ensureOnline()

        // getAndIncrement yields the count before this failure. With maxRetries 2, the first 401
        // gives r=0 and reruns at once, the second gives r=1 and sleeps backoff step 0, and the
        // third gives r=2 and stops.
        val r = retry.getAndIncrement()
        if (r >= maxRetries) return@defer true

        if (ex is HttpResponseException) {
            if (ex.code != 401) return@defer true

            // getAndSet(null) consumes the token, so each captured token is expired at most once;
            // an empty holder ends the loop.
            val signedInToken = signedInTokenHolder.getAndSet(null) ?: return@defer true

            // 401 の場合はトークンを期限切れにして再試行する
            parent.core.signedInUser.expireToken(signedInToken.authToken)

            // スリープ
            if (r > 0) ExponentialBackoff.sleep(r - 1)

            return@defer false
        }

        return@defer true
    }
}
