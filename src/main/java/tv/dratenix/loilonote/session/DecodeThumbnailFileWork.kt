/*
 * Decodes the File carried by a success result into a bitmap with its orientation. It gets the
 * context through the callback chain that created it.
 */
package tv.dratenix.loilonote.session

import java.io.File

import tv.dratenix.promise.SuccessParams
import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.utils.BitmapUtil

internal class DecodeThumbnailFileWork(private val outer: GetAssetThumbnailCallback, val params: SuccessParams<*>) :
    () -> BitmapAndOrientation {
    override fun invoke(): BitmapAndOrientation {
        // The value is cast to File, so any other value type fails here with a ClassCastException.
        return BitmapUtil.safeDecodeFileAndGetOrientation(outer.outer.core.context, params.value as File)
    }
}
