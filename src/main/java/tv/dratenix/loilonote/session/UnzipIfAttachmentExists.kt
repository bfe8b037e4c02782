/*
 * Unzips the File from the previous promise step into an ink data set through DrawSerializer,
 * inside defer so the result stays in the promise chain.
 */
package tv.dratenix.loilonote.session

import java.io.File

import tv.dratenix.loilonote.model.DrawSerializer
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.rendering.ink.InkObjectDataSet

internal object UnzipIfAttachmentExists : SuccessCallback<File, InkObjectDataSet> {
    override fun run(params: SuccessParams<File>): Deferred<InkObjectDataSet> {
        return defer {
            DrawSerializer.unzip(params.value as File)
        }
    }
}
