/*
 * Decides whether a failed thumbnail fetch is retried. Only SMALL thumbnails are retried, and only
 * when core.shouldRetryToGetThumbnail accepts the exception. Every other failure passes through
 * unchanged.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.FailCallback
import tv.dratenix.promise.FailParams
import tv.dratenix.promise.Progress
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.utils.BitmapAndOrientation

internal class DocumentThumbnailRetryCallback(val core:UserSessionCore, val size:ThumbnailSize, val documentId:Long, val index:Int, val onProgress:(Transfer<Progress>)->Unit) : FailCallback<BitmapAndOrientation> {
    override fun run(it: FailParams<BitmapAndOrientation>): Deferred<BitmapAndOrientation> {
        val rootException = it.exception
        if (!core.shouldRetryToGetThumbnail(rootException)) {
            return it.asDeferred()
        }
        if (size != ThumbnailSize.SMALL) {
            return it.asDeferred()
        }
        // The retry steps get this callback, so they can read core, size, documentId, index and
        // onProgress from it.
        return promiseWhen(DocumentThumbnailRetryWhen(this))
                .succeeded(DocumentThumbnailRetrySucceeded(this))
                .get(it)
    }
}
