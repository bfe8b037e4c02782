/*
 * Transfer callback that ignores each nested Transfer, used when fetching asset files.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Progress
import tv.dratenix.promise.Transfer

internal object IgnoreNestedTransfer : (Transfer<Progress>) -> Unit {
    override fun invoke(it: Transfer<Progress>) {
    }
}
