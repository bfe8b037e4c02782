/*
 * Failure handler for the file chain. A VoidThumbnailException is swapped for the constructor's
 * exception and thrown, and other failures pass through unchanged.
 */
package tv.dratenix.loilonote.session

import java.io.File

import tv.dratenix.loilonote.model.VoidThumbnailException
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.FailCallback
import tv.dratenix.promise.FailParams

internal class GetAssetThumbnailFileFailCallback<TOut>(private val e: Exception) : FailCallback<File> {
    override fun run(params: FailParams<File>): Deferred<File> {
        if (params.exception is VoidThumbnailException) {
            throw e
        }
        return params.asDeferred()
    }
}
