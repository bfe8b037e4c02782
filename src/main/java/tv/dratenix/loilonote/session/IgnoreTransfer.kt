/*
 * Transfer listener whose invoke ignores every Transfer it receives, with no effect.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Progress
import tv.dratenix.promise.Transfer

internal object IgnoreTransfer : (Transfer<Progress>) -> Unit {
    override fun invoke(it: Transfer<Progress>) {
    }
}
