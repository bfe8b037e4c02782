/*
 * Decodes the downloaded or cached thumbnail File into a BitmapAndOrientation with the session
 * context; ThumbnailDeferSuccess hands it to defer as the work to run.
 */
package tv.dratenix.loilonote.session

import java.io.File

import tv.dratenix.promise.SuccessParams
import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.utils.BitmapUtil

internal class ThumbnailDecodeWork(val owner: ThumbnailDeferSuccess, val params: SuccessParams<Any?>) : () -> BitmapAndOrientation {
    override fun invoke(): BitmapAndOrientation {
        val context = owner.owner.core.context
        return BitmapUtil.safeDecodeFileAndGetOrientation(context, params.value as File)
    }
}
