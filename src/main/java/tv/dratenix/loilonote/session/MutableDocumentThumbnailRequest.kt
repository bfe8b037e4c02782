/*
 * Produces a document page thumbnail at a mipmap level and overlays the page's annotation when one
 * exists. It first resolves the annotation thumbnail and then the page thumbnail, and both fetches
 * report progress through one two-phase ProgressComposer to onProgress. Without an annotation, the
 * page bitmap is orientation-corrected and fitted to the level's size. With an annotation, the
 * page and the annotation are composed as layers and rendered at that size. Invoking the object
 * with WhenParams starts the chain and returns its Deferred.
 */
package tv.dratenix.loilonote.session

import android.graphics.RectF
import kotlin.io.use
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

internal class MutableDocumentThumbnailRequest(
        private val core: UserSessionCore,
        private val level: MipmapLevel,
        private val documentId: Long,
        private val index: Int,
        private val onProgress: (Transfer<Progress>) -> Unit
) : (WhenParams) -> Deferred<BitmapAndOrientation> {
    override fun invoke(whenParams: WhenParams): Deferred<BitmapAndOrientation> {
        // The same ThumbnailSize is used for both the annotation lookup and the page lookup.
        val size = ThumbnailSize.fromMipmapLevel(level)
        // The composer has two phases: next(1) is set before the annotation fetch and next(2) once
        // that fetch succeeds, so the page fetch reports as the second phase.
        val composer = ProgressComposer(2).also {
            it.next(1)
        }
        return core.promiseResolveMutableDocumentAnnotationThumbnail(documentId, index, size) {
            val progress = composer.compose(it.data)
            // Progress that the composer returns as null is dropped rather than forwarded.
            if (progress != null) {
                onProgress(Transfer(it, progress))
            }
        }.succeeded(SuccessCallback<BitmapAndOrientation?, BitmapAndOrientation> { params ->
            composer.next(2)
            // A null value means the page has no annotation, which selects the first branch.
            val annotationThumbnail = params.value as BitmapAndOrientation?
            when (annotationThumbnail) {
                // if there is no annotation
                null -> core.promiseResolveMutableDocumentThumbnail(documentId, index, size) {
                    val progress = composer.compose(it.data)
                    if (progress != null) {
                        onProgress(Transfer(it, progress))
                    }
                }.succeeded(SuccessCallback<BitmapAndOrientation?, BitmapAndOrientation> { successParams ->
                    defer {
                        val documentThumbnail = successParams.value as BitmapAndOrientation
                        // The target size is computed from the level and the page's own
                        // dimensions.
                        val targetSize = MipmapSpec.getSize(
                                level, documentThumbnail.width.toFloat(), documentThumbnail.height.toFloat())

                        BitmapAndOrientation(
                                BitmapUtil.correctOrientationAndScaleFit(
                                        documentThumbnail.bitmap,
                                        documentThumbnail.exifOrientation,
                                        targetSize.x,
                                        targetSize.y)
                        )
                    }
                }).get(params)

                // if there is an annotation
                else -> core.promiseResolveMutableDocumentThumbnail(documentId, index, size) {
                    val progress = composer.compose(it.data)
                    if (progress != null) {
                        onProgress(Transfer(it, progress))
                    }
                }.succeeded(SuccessCallback<BitmapAndOrientation?, BitmapAndOrientation> { successParams ->
                    defer {
                        val documentThumbnail = successParams.value as BitmapAndOrientation
                        // Rect f is computed from both sizes and is where the annotation is drawn
                        // over the page, so the annotation and the page need not share dimensions.
                        val f = Math2D.uniformRect(
                                documentThumbnail.width.toFloat(), documentThumbnail.height.toFloat(),
                                annotationThumbnail.width.toFloat(), annotationThumbnail.height.toFloat())
                        // The output size follows the page's dimensions, not the annotation's.
                        val targetSize = MipmapSpec.getSize(
                                level, documentThumbnail.width.toFloat(), documentThumbnail.height.toFloat())

                        // compose
                        LayerComposer<CanvasProxy>().use { layerComposer ->
                            layerComposer.appendLayer(InstantImageLayer(
                                    documentThumbnail,
                                    RectF(0f, 0f, documentThumbnail.width.toFloat(), documentThumbnail.height.toFloat()),
                                    true))
                            // The annotation is appended second, after the page layer, which
                            // covers 0,0 to the page's width and height.
                            layerComposer.appendLayer(InstantImageLayer(
                                    annotationThumbnail, f, true))
                            // Rendering happens inside use, so the composer is closed only after
                            // the bitmap has been produced.
                            BitmapAndOrientation(
                                    BitmapRenderer.render(targetSize.x, targetSize.y,
                                            layerComposer.unsafeGetLayer()))
                        }
                    }
                }).get(params)
            }
        }).get(whenParams)
    }
}
