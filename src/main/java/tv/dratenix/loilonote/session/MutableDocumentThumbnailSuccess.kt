/*
 * Acts as the success step after a thumbnail file download. It turns the File into a
 * BitmapAndOrientation, using the context from the core of the given
 * ResolveMutableDocumentThumbnailWhen.
 */
package tv.dratenix.loilonote.session

import java.io.File
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.utils.BitmapUtil

/**
 * Decodes the downloaded file into a bitmap and its orientation for ResolveMutableDocumentThumbnailWhen.
 */
internal class MutableDocumentThumbnailSuccess(private val outer:ResolveMutableDocumentThumbnailWhen) : SuccessCallback<File, BitmapAndOrientation> {
    /**
     * The decode runs inside defer, and its result becomes the Deferred returned to the chain.
     */
    override fun run(it: SuccessParams<File>): Deferred<BitmapAndOrientation> = defer{
        BitmapUtil.safeDecodeFileAndGetOrientation(outer.core.context, it.value)
    }
}
