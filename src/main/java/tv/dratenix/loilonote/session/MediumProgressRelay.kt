/*
 * Forwards each Progress of the medium download to ThumbnailDownloadFail.onProgress, wrapped in a
 * Transfer with the captured WhenParams.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Progress
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.WhenParams

internal class MediumProgressRelay(private val owner: MediumThumbnailWhen, private val params: WhenParams) : (Progress) -> Unit {
    override fun invoke(p: Progress) {
        owner.owner.onProgress(Transfer(params, p))
    }
}
