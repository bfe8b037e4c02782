/*
 * Failure callback for the server sign-out: the exception is only logged as a warning and is not
 * passed on.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.FailCallback
import tv.dratenix.promise.FailParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.support.LoiLog

internal object SignOutFailCallback : FailCallback<Unit> {
    override fun run(params: FailParams<Unit>): Deferred<Unit> = defer {
        LoiLog.w("Failed to sign out from server. But ignoring.", params.exception)
    }
}
