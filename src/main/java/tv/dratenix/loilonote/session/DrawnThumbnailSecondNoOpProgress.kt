/*
 * Another progress callback that accepts every transfer and silently ignores it.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Progress
import tv.dratenix.promise.Transfer

object DrawnThumbnailSecondNoOpProgress : (Transfer<Progress>) -> Unit {
    override fun invoke(transfer: Transfer<Progress>) {}
}
