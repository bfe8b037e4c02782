/*
 * Logs a sign-out failure's exception as a warning without rethrowing it.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.FailParams
import tv.dratenix.support.LoiLog

internal class LogSignOutFailure(
        private val result: FailParams<Unit>
) : () -> Unit {
    override fun invoke() {
        LoiLog.w("Failed to sign out from server. But ignoring.", result.exception)
    }
}
