/*
 * Logs an info line once the server logout has succeeded.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.support.LoiLog

internal object LogSignOutSucceeded : () -> Unit {
    override fun invoke() {
        LoiLog.i("Succeeded to sign out from server.")
    }
}
