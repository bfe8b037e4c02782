package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.UntilCallback
import tv.dratenix.promise.UntilParams
import tv.dratenix.promise.kotlin.defer

/**
 * Until-loop callback whose decision is made by SocketTimeoutRetryCheck, which gets this callback
 * and the loop params.
 */
internal class RetrySocketTimeoutCallback(val core: UserSessionCore) : UntilCallback {
    override fun run(params: UntilParams): Deferred<*> = defer(SocketTimeoutRetryCheck(this, params))
}
