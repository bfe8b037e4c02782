/*
 * Failure callback for the sign-out chain; it defers LogSignOutFailure with the failure's params.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.FailCallback
import tv.dratenix.promise.FailParams
import tv.dratenix.promise.kotlin.defer

internal object SignOutFailureHandler : FailCallback<Unit> {
    override fun run(params: FailParams<Unit>) = defer(LogSignOutFailure(params))
}
