/*
 * Success step after ThumbnailDownloadWhen obtains the thumbnail File: rather than decoding inside
 * run, it passes ThumbnailDecodeWork, holding this step's params, to defer.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.utils.BitmapAndOrientation

internal class ThumbnailDeferSuccess(val owner: ThumbnailDownloadWhen) : SuccessCallback<Any?, BitmapAndOrientation> {
    override fun run(params: SuccessParams<Any?>): Deferred<BitmapAndOrientation> {
        return defer(ThumbnailDecodeWork(this, params))
    }
}
