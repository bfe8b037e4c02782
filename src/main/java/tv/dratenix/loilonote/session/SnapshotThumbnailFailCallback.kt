/*
 * Failure handler for a snapshot thumbnail request: on a retryable error for a SMALL thumbnail it
 * runs SnapshotThumbnailWork and then SnapshotThumbnailSuccess to produce the result another way;
 * other failures pass through unchanged.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.FailCallback
import tv.dratenix.promise.FailParams
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.utils.BitmapAndOrientation

internal class SnapshotThumbnailFailCallback(
    val core: UserSessionCore,
    val size: ThumbnailSize,
    val documentId: Long,
    val index: Int,
    val snapshotId: Long,
    val onProgress: (Any?) -> Unit
) : FailCallback<BitmapAndOrientation> {
    override fun run(params: FailParams<BitmapAndOrientation>): Deferred<BitmapAndOrientation> {
        if (!core.shouldRetryToGetThumbnail(params.exception)) {
            return params.asDeferred()
        }

        // Any size other than SMALL returns the original failure through params.asDeferred().
        when (size) {
            ThumbnailSize.SMALL -> Unit
            else -> return params.asDeferred()
        }

        return promiseWhen(SnapshotThumbnailWork(this))
            .succeeded(SnapshotThumbnailSuccess(this))
            .get(params)
    }
}
