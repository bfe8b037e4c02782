/*
 * Decides after each generic-token attempt whether the loop stops (true) or repeats (false). It
 * repeats only for a 401 HttpResponseException while retries remain and a token was captured, and
 * it expires that generic token first.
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

class AutoRenewalGenericAuthTokenUntilCallback(
        private val parent: AutoRenewalGenericAuthTokenRunner,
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

        // getAndIncrement yields the count before this failure. With maxRetries 2, r=0 reruns
        // without sleeping, r=1 sleeps backoff step 0, and r=2 stops.
        val r = retry.getAndIncrement()
        if (r >= maxRetries) return@defer true

        if (ex is HttpResponseException) {
            if (ex.code != 401) return@defer true

            // getAndSet(null) consumes the token, so each captured token is expired once; an empty
            // holder ends the loop.
            val signedInToken = signedInTokenHolder.getAndSet(null) ?: return@defer true

            // 401 の場合はジェネリックなトークンを期限切れにして再試行する
            parent.core.signedInUser.expireGenericToken(signedInToken.authToken)

            // スリープ
            if (r > 0) ExponentialBackoff.sleep(r - 1)

            return@defer false
        }

        return@defer true
    }
}
