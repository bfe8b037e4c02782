/*
 * Second step of the small-thumbnail fallback: given the medium thumbnail File, it asks the core
 * to build the small thumbnail file for the same document and index, then chains
 * MediumDecodeSuccess to decode that result.
 */
package tv.dratenix.loilonote.session

import java.io.File

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.utils.BitmapAndOrientation

internal class MediumSmallSuccess(val owner: ThumbnailDownloadFail) : SuccessCallback<Any?, BitmapAndOrientation> {
    override fun run(params: SuccessParams<Any?>): Deferred<BitmapAndOrientation> {
        val mediumFile = params.value as File
        val core = owner.core

        return core.promiseCreateSmallThumbnailFileFromMediumThumbnailFile(mediumFile, owner.documentId, owner.index)
                .succeeded(MediumDecodeSuccess(this))
                .get(params)
    }
}
