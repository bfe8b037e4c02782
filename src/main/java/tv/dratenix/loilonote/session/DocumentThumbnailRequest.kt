/*
 * Builds a thumbnail bitmap for the item at index in a document, at a mipmap level, as a step that
 * runs from WhenParams. It resolves the annotation thumbnail first and the document thumbnail
 * second. Progress from both fetches goes through one two-stage ProgressComposer. With no
 * annotation, the document thumbnail is only reoriented and scaled. Otherwise the annotation is
 * layered over the document thumbnail and both are rendered into a single bitmap.
 */
package tv.dratenix.loilonote.session

import android.graphics.RectF
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.Progress
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.rendering.imaging.BitmapRenderer
import tv.dratenix.rendering.layers.CanvasProxy
import tv.dratenix.rendering.layers.InstantImageLayer
import tv.dratenix.rendering.layers.LayerComposer
import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.utils.BitmapUtil
import tv.dratenix.utils.Math2D
import tv.dratenix.utils.MipmapLevel
import tv.dratenix.utils.MipmapSpec
import tv.dratenix.utils.ProgressComposer

/**
 * The level sets both the ThumbnailSize used for the fetches and the final output size. onProgress
 * is called only when the composer returns a non-null value.
 */
class DocumentThumbnailRequest(
    private val core: UserSessionCore,
    private val level: MipmapLevel,
    private val documentId: Long,
    private val index: Int,
    private val onProgress: (Transfer<Progress>) -> Unit
) : (WhenParams) -> Deferred<BitmapAndOrientation> {

    override fun invoke(whenParams: WhenParams): Deferred<BitmapAndOrientation> {
        val size = ThumbnailSize.fromMipmapLevel(level)
        // The composer has two stages. The annotation fetch reports as stage 1 and the document
        // fetch as stage 2, so the whole request reports its progress through this one composer.
        val progressComposer = ProgressComposer(2)
        progressComposer.next(1)

        return core.promiseResolveDocumentAnnotationThumbnail(
            documentId,
            index,
            size
        ) { p ->
            progressComposer.compose(p.data)?.let { onProgress(Transfer(p, it)) }
        }.succeeded(SuccessCallback<BitmapAndOrientation?, BitmapAndOrientation> { annotation ->

            progressComposer.next(2)
            // By this point the composer has been advanced to stage 2, so progress from the
            // document fetch in either branch counts as stage 2.
            val annotationValue = annotation.value

            // A null annotation takes the plain path. Both branches fetch the same document
            // thumbnail with the same size and differ only in how they post-process it.
            if (annotationValue == null) {
                core.promiseResolveDocumentThumbnail(documentId, index, size) { p ->
                    progressComposer.compose(p.data)?.let {
                        onProgress(Transfer(p, it))
                    }
                }.succeeded(SuccessCallback<BitmapAndOrientation, BitmapAndOrientation> document@{ result ->

                    defer {
                        val documentThumb = result.value
                        // The output size comes from the mipmap level and the fetched bitmap's own
                        // width and height, not from the ThumbnailSize used for the request.
                        val outputSize = MipmapSpec.getSize(
                            level,
                            documentThumb.width.toFloat(),
                            documentThumb.height.toFloat()
                        )

                        // The EXIF orientation is applied while scaling, so the result is wrapped
                        // from the bitmap alone.
                        val bitmap = BitmapUtil.correctOrientationAndScaleFit(
                            documentThumb.bitmap,
                            documentThumb.exifOrientation,
                            outputSize.x,
                            outputSize.y
                        )

                        BitmapAndOrientation(bitmap)
                    }
                }).get(annotation)
            } else {
                core.promiseResolveDocumentThumbnail(documentId, index, size) { p ->
                    progressComposer.compose(p.data)?.let {
                        onProgress(Transfer(p, it))
                    }
                }.succeeded(SuccessCallback<BitmapAndOrientation, BitmapAndOrientation> document@{ result ->

                    defer {
                        val documentThumb = result.value

                        // The annotation rectangle is computed from the dimensions of both images
                        // and lies in the document thumbnail's coordinate space. The base layer
                        // below fills that same space from 0,0 to the document's width and height.
                        val rect = Math2D.uniformRect(
                            documentThumb.width.toFloat(),
                            documentThumb.height.toFloat(),
                            annotationValue.width.toFloat(),
                            annotationValue.height.toFloat()
                        )

                        val outputSize = MipmapSpec.getSize(
                            level,
                            documentThumb.width.toFloat(),
                            documentThumb.height.toFloat()
                        )

                        // The document layer is appended before the annotation layer. use closes
                        // the composer once the bitmap has been returned from the block, so
                        // rendering has to happen inside it.
                        LayerComposer<CanvasProxy>().use { composer ->
                            composer.appendLayer(
                                InstantImageLayer(
                                    documentThumb,
                                    RectF(0f, 0f, documentThumb.width.toFloat(), documentThumb.height.toFloat()),
                                    true
                                )
                            )

                            composer.appendLayer(
                                InstantImageLayer(annotationValue, rect, true)
                            )

                            // Renders the composed layers at the level-derived output size. The
                            // composer's layer is read while the composer is still open.
                            val bitmap = BitmapRenderer.render(
                                outputSize.x,
                                outputSize.y,
                                composer.unsafeGetLayer()
                            )

                            BitmapAndOrientation(bitmap)
                        }
                    }
                }).get(annotation)
            }
        }).get(whenParams)
    }
}
