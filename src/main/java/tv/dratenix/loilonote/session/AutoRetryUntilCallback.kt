/*
 * Decides whether a general retry loop stops (true) or retries (false) after a failed attempt.
 * Cancellation, success, exhausted retries, sign-out and unrecognised exception types all stop the
 * loop; retryable cases sleep with exponential backoff before retrying.
 */
package tv.dratenix.loilonote.session

import java.net.SocketException

import tv.dratenix.loilonote.model.RenewalAuthTokenException
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.ResultParams
import tv.dratenix.promise.UntilCallback
import tv.dratenix.promise.UntilParams
import tv.dratenix.promise.http.HttpResponseException
import tv.dratenix.promise.http.HttpUtils
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.ExponentialBackoff

class AutoRetryUntilCallback(
    private val maxRetries: Int,
    private val excludeHttpErrors: List<Int>?
): UntilCallback {
    override fun run(params: UntilParams): Deferred<*> = defer<Boolean> {
        val retry = params.index
        val result = (params as ResultParams<*>).asResult()
        if (result.cancelToken.isCanceled) return@defer true
        val ex = result.exception ?: return@defer true

        // Unlike the auth callbacks, every retry here sleeps. With maxRetries 3, failures at r=0,
        // 1 and 2 sleep backoff steps 0, 1 and 2, and r=3 gives up.
        val r = retry.getAndIncrement()
        if (r >= maxRetries) {
            LoiLog.w("Give up retry.")
            return@defer true
        }

        // リトライしてもこのエラーは解消されない
        if (ex is SignedOutException) return@defer true

        // SocketTimeoutException is not a SocketException, so timeouts reach the else branch and
        // stop here.
        when (ex) {
            is RenewalAuthTokenException -> {
                // Retries only if the exception itself allows it.
                if (!ex.canRetry) return@defer true
            }
            is HttpResponseException -> {
                if (excludeHttpErrors?.contains(ex.code) == true) {
                    // 除外指定されたステータスはリトライしない
                    return@defer true
                }
                if (!HttpUtils.canRetry(ex.code)) {
                    // リトライしてもこのエラーは解消されない
                    return@defer true
                }
            }
            is SocketException -> {
                // ネットワークなどのIOエラーはリトライを行う
            }
            else -> return@defer true
        }

        LoiLog.i("Sleep for retrying...", ex)
        ExponentialBackoff.sleep(r)
        LoiLog.i("Retrying...")
        return@defer false
    }
}
