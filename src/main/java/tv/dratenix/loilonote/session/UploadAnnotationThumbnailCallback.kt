/*
 * Uploads a thumbnail image for an annotation layer once that layer's ink data is available,
 * identifying it by document id, page index and layer generation. A missing layer ends the step
 * without any upload. The upload runs through the session's user function, which supplies the
 * client and token. A 400 reply is taken to mean this generation was already uploaded and is only
 * logged.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.napis.uploadAnnotationLayerThumbnail
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.HttpUtils
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.rendering.ink.InkObjectDataSet
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.TempFile

internal class UploadAnnotationThumbnailCallback(
    private val step: AnnotationThumbnailWhen,
    private val thumbFile: TempFile
) : SuccessCallback<InkObjectDataSet?, Unit> {
    override fun run(params: SuccessParams<InkObjectDataSet?>): Deferred<Unit> {
        val layer = params.value

        // With no layer there is no generation to tag the thumbnail with, so nothing is sent.
        return if (layer === null) {
            deferSuccess(Unit)
        } else {
            step.core.promiseRunUserFunction {
                it.value.client.uploadAnnotationLayerThumbnail(
                    it.value.token,
                    step.documentId,
                    step.pageIndex,
                    layer.generation,
                    thumbFile.file(),
                    {}
                ).noBody(true).promise().get(it)
            }.succeeded {
                defer {
                    when (it.value.code) {
                        // Any status other than 400 is passed to
                        // HttpUtils.ensureSuccessStatusCode.
                        400 -> LoiLog.d("Already uploaded this generation(${layer.generation}) thumbnail.")
                        else -> HttpUtils.ensureSuccessStatusCode(it.value)
                    }
                }
            }.get(params)
        }
    }
}
