/*
 * Adapts download progress for SmallThumbnailFromMediumInner. Each Progress is wrapped in a
 * Transfer tagged with the step's WhenParams and passed to outer.onProgress.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Progress
import tv.dratenix.promise.TaggedCancelState
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.WhenParams

internal class SmallThumbnailProgressDistributor(
        private val inner: SmallThumbnailFromMediumInner,
        private val params: WhenParams
) : (Progress) -> Unit {
    override fun invoke(p: Progress) {
        inner.outer.onProgress(Transfer(params as TaggedCancelState, p))
    }
}
