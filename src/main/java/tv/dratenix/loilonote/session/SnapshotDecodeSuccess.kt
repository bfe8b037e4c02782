package tv.dratenix.loilonote.session

import java.io.File
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.utils.BitmapUtil

/**
 * Decodes the small snapshot thumbnail file with its orientation as the final value of the
 * fallback chain.
 */
internal class SnapshotDecodeSuccess(val owner: SnapshotThumbnailSuccess) : SuccessCallback<File, BitmapAndOrientation> {
    override fun run(params: SuccessParams<File>): Deferred<BitmapAndOrientation> {
        val context = owner.owner.core.context
        // The cast restates the File type of params.value. The decode runs on the calling thread,
        // and its result is returned already finished.
        return deferSuccess(BitmapUtil.safeDecodeFileAndGetOrientation(context, params.value as File))
    }
}
