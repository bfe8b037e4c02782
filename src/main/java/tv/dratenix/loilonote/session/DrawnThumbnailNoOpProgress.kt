/*
 * A progress callback that takes any transfer and does nothing with it.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Progress
import tv.dratenix.promise.Transfer

object DrawnThumbnailNoOpProgress : (Transfer<Progress>) -> Unit {
    override fun invoke(transfer: Transfer<Progress>) {}
}
