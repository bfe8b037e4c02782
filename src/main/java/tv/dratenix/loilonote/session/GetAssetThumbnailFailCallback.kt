/*
 * Failure handler for the bitmap chain. A VoidThumbnailException is replaced by the exception
 * given at construction, which is thrown.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.VoidThumbnailException
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.FailCallback
import tv.dratenix.promise.FailParams
import tv.dratenix.utils.BitmapAndOrientation

internal class GetAssetThumbnailFailCallback<TOut>(private val e: Exception) : FailCallback<BitmapAndOrientation> {
    override fun run(params: FailParams<BitmapAndOrientation>): Deferred<BitmapAndOrientation> {
        if (params.exception is VoidThumbnailException) {
            throw e
        }
        // Any other failure passes on unchanged.
        return params.asDeferred()
    }
}
