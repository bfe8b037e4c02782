/*
 * Success step that unzips a downloaded annotation ink file with DrawSerializer. The resulting
 * InkObjectDataSet becomes the next deferred value in the chain.
 */
package tv.dratenix.loilonote.session

import java.io.File

import tv.dratenix.loilonote.model.DrawSerializer
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.rendering.ink.InkObjectDataSet

internal object UnzipAnnotationInkDataSetDefer : SuccessCallback<File, InkObjectDataSet> {
    override fun run(params: SuccessParams<File>): Deferred<InkObjectDataSet> {
        return defer {
            DrawSerializer.unzip(params.value)
        }
    }
}
