/*
 * Success callback for the logout request; it ignores the bodiless response and defers
 * LogSignOutSucceeded to log the outcome.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.ResponseUnit
import tv.dratenix.promise.kotlin.defer

internal object SignOutSucceededCallback : SuccessCallback<ResponseUnit, Unit> {
    override fun run(params: SuccessParams<ResponseUnit>) = defer(LogSignOutSucceeded)
}
