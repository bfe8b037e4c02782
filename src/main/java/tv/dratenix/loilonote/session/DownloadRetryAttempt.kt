/*
 * Decides after each download attempt whether the until-loop stops (true) or retries (false).
 */
package tv.dratenix.loilonote.session

import java.util.concurrent.TimeUnit

import tv.dratenix.promise.UntilParams
import tv.dratenix.promise.http.HttpResponseException

internal class DownloadRetryAttempt(
        private val outer: DownloadRetryCallback<*>,
        private val params: UntilParams
) : () -> Boolean {
    override fun invoke(): Boolean {
        val index = params.index
        val result = params.asResult()
        val cancelToken = result.cancelToken
        val exception = result.exception

        // Cancellation, success, or any error other than HTTP 202 ends the loop; only a 202 is
        // treated as "resource not ready yet" and retried.
        if (cancelToken.isCanceled) {
            return true
        }
        if (exception == null) {
            return true
        }

        outer.core.networkStatus.ensureOnline()
        if (exception !is HttpResponseException) {
            return true
        }
        if (exception.code != 202) {
            return true
        }

        // The count is read before it is incremented, so with maxRetries 3 the 202s at indexes 0,
        // 1 and 2 retry, and the fourth 202 throws.
        if (index.getAndIncrement() >= outer.maxRetries) { // 規定数より多くリトライしたので諦める
            throw ServerResourceMissingException("Server resource not readied", exception)
        }

        // Blocks the calling thread for 1.5 s before asking for another attempt.
        TimeUnit.MILLISECONDS.sleep(1500)
        return false
    }
}
