/*
 * Signs out as a chain: the core's local sign-out, then UnsafeSignOutThen's server logout, with
 * any failure logged as a warning by SignOutFailureHandler.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams

internal class FullySignOutStep(
        val core: UserSessionCore
) : (WhenParams) -> Deferred<Unit> {
    override fun invoke(it: WhenParams): Deferred<Unit> {
        return core.promiseUnsafeSignOut()
                .then(UnsafeSignOutThen(this))
                .failed(SignOutFailureHandler)
                .get(it)
    }
}
