/*
 * This success step runs once a thumbnail file exists. It defers decoding to
 * DecodeThumbnailFileWork, which reaches the session context through outer.
 */
package tv.dratenix.loilonote.session

import java.io.File

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.utils.BitmapAndOrientation

internal class GetAssetThumbnailCallback(outer: GetAssetThumbnailAction) : SuccessCallback<File, BitmapAndOrientation> {
    val outer: GetAssetThumbnailAction = outer

    override fun run(params: SuccessParams<File>): Deferred<BitmapAndOrientation> {
        return defer(DecodeThumbnailFileWork(this, params))
    }
}
