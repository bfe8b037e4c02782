/*
 * Makes the same decision as SocketTimeoutRetryCheck, wrapped in defer as an UntilCallback with
 * core passed directly: only online socket timeouts are retried, at most twice.
 */
package tv.dratenix.loilonote.session

import java.net.SocketTimeoutException

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.ResultParams
import tv.dratenix.promise.UntilCallback
import tv.dratenix.promise.UntilParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.support.LoiLog

class SocketTimeoutUntilCallback(
    private val core: UserSessionCore
): UntilCallback {
    override fun run(params: UntilParams): Deferred<*> = defer<Boolean> {
        val retry = params.index
        val result = (params as ResultParams<*>).asResult()
        if (result.cancelToken.isCanceled) return@defer true
        val ex = result.exception ?: return@defer true

        if (ex !is SocketTimeoutException) return@defer true
        if (!core.networkStatus.isOnline) return@defer true

        val r = retry.getAndIncrement()
        if (r < 2) {
            // The log shows the count after incrementing, so the first retry prints retry=1 when
            // the counter starts at 0.
            LoiLog.w("Retry for socket timeout. retry=${retry.get()}", ex)
            return@defer false
        }

        return@defer true
    }
}
