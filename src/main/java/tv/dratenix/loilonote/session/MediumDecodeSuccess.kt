/*
 * Last step of the small-thumbnail fallback: decodes the File yielded by
 * promiseCreateSmallThumbnailFileFromMediumThumbnailFile into a BitmapAndOrientation using the
 * session's context.
 */
package tv.dratenix.loilonote.session

import java.io.File

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.utils.BitmapUtil

internal class MediumDecodeSuccess(val owner: MediumSmallSuccess) : SuccessCallback<Any?, BitmapAndOrientation> {
    override fun run(params: SuccessParams<Any?>): Deferred<BitmapAndOrientation> {
        val context = owner.owner.core.context
        // The decode runs inside run, before deferSuccess wraps the finished result.
        return deferSuccess(BitmapUtil.safeDecodeFileAndGetOrientation(context, params.value as File))
    }
}
