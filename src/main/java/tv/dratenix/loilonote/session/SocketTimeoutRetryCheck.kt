/*
 * Serves as the retry predicate for RetrySocketTimeoutCallback. It returns false (retry) only for
 * a SocketTimeoutException while the network is online and fewer than two timeouts have been
 * counted.
 */
package tv.dratenix.loilonote.session

import java.net.SocketTimeoutException

import tv.dratenix.promise.ResultParams
import tv.dratenix.promise.UntilParams
import tv.dratenix.support.LoiLog

internal class SocketTimeoutRetryCheck(private val parent: RetrySocketTimeoutCallback, private val it: UntilParams) : () -> Boolean {
    override fun invoke(): Boolean {
        val retry = it.index
        val result = (it as ResultParams<*>).asResult()
        if (result.cancelToken.isCanceled) return true
        val ex = result.exception ?: return true

        if (ex !is SocketTimeoutException) return true
        if (!parent.core.networkStatus.isOnline) return true

        val r = retry.getAndIncrement()
        // r is the count before incrementing, so with a counter starting at 0, two timeouts are
        // retried and the third stops.
        if (r < 2) {
            LoiLog.w("Retry for socket timeout. retry=${retry.get()}", ex)
            return false
        }

        return true
    }
}
