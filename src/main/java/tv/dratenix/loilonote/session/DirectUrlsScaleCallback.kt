/*
 * Scales a resolved document thumbnail for the request's mipmap level inside a deferred step:
 * MipmapSpec gives the target size from the level and the thumbnail's dimensions, then the bitmap
 * is orientation-corrected and fitted to that size.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.utils.BitmapUtil
import tv.dratenix.utils.MipmapSpec

internal class DirectUrlsScaleCallback(private val callback: DirectUrlsThumbnailCallback) : SuccessCallback<BitmapAndOrientation?, BitmapAndOrientation> {
    override fun run(params: SuccessParams<BitmapAndOrientation?>) = defer {
        // The resolved value must be non-null; a null value fails this cast.
        val documentThumbnail = params.value as BitmapAndOrientation
        // Width and height are converted to Float because MipmapSpec.getSize takes float
        // dimensions.
        val targetSize = MipmapSpec.getSize(
                callback.request.level, documentThumbnail.width.toFloat(), documentThumbnail.height.toFloat())

        BitmapAndOrientation(
                BitmapUtil.correctOrientationAndScaleFit(
                        documentThumbnail.bitmap,
                        documentThumbnail.exifOrientation,
                        targetSize.x,
                        targetSize.y
                ))
    }
}
