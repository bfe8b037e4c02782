/*
 * Failure handler for a document thumbnail request: when shouldRetryToGetThumbnail accepts the
 * exception and the requested size is SMALL, it obtains the medium thumbnail and derives the small
 * one from it; otherwise it returns the failure unchanged.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.FailCallback
import tv.dratenix.promise.FailParams
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.utils.BitmapAndOrientation

internal class ThumbnailDownloadFail(
    val core: UserSessionCore,
    val size: ThumbnailSize,
    val documentId: Long,
    val index: Int,
    val onProgress: (Any?) -> Unit
) : FailCallback<BitmapAndOrientation> {
    override fun run(params: FailParams<BitmapAndOrientation>): Deferred<BitmapAndOrientation> {
        // This check runs first, so a non-retryable error is passed on whatever the size.
        if (!core.shouldRetryToGetThumbnail(params.exception)) {
            return params.asDeferred()
        }

        when (size) {
            ThumbnailSize.SMALL -> Unit
            else -> return params.asDeferred()
        }

        // The small thumbnail is rebuilt from the medium one.
        return promiseWhen(MediumThumbnailWhen(this))
            .succeeded(MediumSmallSuccess(this))
            .get(params)
    }
}
