/*
 * For each page index, reports progress, creates a temporary PNG file, and asks core to render
 * that page's annotation ink into it. When ink data comes back, it stores the width, height and
 * file in the shared upload package under that page index. Every iteration writes to the same
 * package, so it fills up as the loop runs. The loop always continues, and pages with no data
 * simply get no entry.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.loilonote.model.clip.SupportedMediaTypes
import tv.dratenix.napis.AnnotationLayerUploadPackage
import tv.dratenix.napis.MutableAnnotationLayerUploadPackage
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.FailParams
import tv.dratenix.promise.ForEachOp
import tv.dratenix.promise.ForEachParams
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.utils.SimpleProgress
import tv.dratenix.utils.TempFile

/*****************************************************************************************
 * QuickSendBackThumbnailStep
 *****************************************************************************************/

internal class QuickSendBackThumbnailStep(
        private val outer: QuickSendBackPageLambda,
        private val failedParams: FailParams<*>,
        private val annotations: MutableAnnotationLayerUploadPackage) : (ForEachParams<Int, MutableAnnotationLayerUploadPackage>) -> Deferred<ForEachOp> {

    override fun invoke(it: ForEachParams<Int, MutableAnnotationLayerUploadPackage>): Deferred<ForEachOp> {
        val pageIndex: Int = it.value

        // Report the page progress
        outer.progressComposer
                .compose(SimpleProgress(pageIndex, outer.outer.pageCount))?.apply {
                    outer.outer.onProgress(Transfer(it, this))
                }

        // Create a temporary file to hold the thumbnail
        val ext: String = SupportedMediaTypes.IMAGE_PNG.extension
        // The temporary file is pushed onto failedParams' scope rather than this iteration's, so
        // its lifetime follows that scope.
        val thumbFile: TempFile = failedParams.scope.push(
                TempFile(LocalFileManager.createTempFile(outer.outer.core.context, "thumb", ext)))

        // Create a PNG thumbnail from the annotations
        return outer.outer.core.promiseGetAnnotationInkDataSetAndCreateThumbnail(
                outer.outer.documentId,
                pageIndex,
                thumbFile.file()).succeeded { params ->
            params.value?.let { ids ->
                annotations[pageIndex] = AnnotationLayerUploadPackage.Item(
                        ids.width,
                        ids.height,
                        thumbFile.file())
                // Both branches return CONTINUE, so a null result just leaves this page out of
                // annotations instead of stopping the loop.
                deferSuccess(ForEachOp.CONTINUE)
            } ?: deferSuccess(ForEachOp.CONTINUE)
        }.get(it)
    }
}
