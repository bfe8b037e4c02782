/*
 * Success callback for the server sign-out: it ignores the received value and only writes an info
 * log line.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.support.LoiLog

internal object SignOutSuccessCallback : SuccessCallback<Any?, Unit> {
    override fun run(params: SuccessParams<Any?>): Deferred<Unit> = defer {
        LoiLog.i("Succeeded to sign out from server.")
    }
}
