package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.utils.BitmapAndOrientation

/**
 * Without an annotation thumbnail the document thumbnail alone is the page thumbnail of the When
 * step that params belongs to.
 */
internal class DocumentThumbnailFallbackSuccess(private val params: WhenParams) : SuccessCallback<BitmapAndOrientation, BitmapAndOrientation?> {
    override fun run(params: SuccessParams<BitmapAndOrientation>): Deferred<BitmapAndOrientation?> = deferSuccess(params.value)
}
