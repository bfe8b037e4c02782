/*
 * Builds the final thumbnail for a document snapshot once an optional annotation thumbnail has
 * resolved. It advances the shared progress composer, then asks the session core for the document
 * snapshot thumbnail at the given thumbnail size, passing composed progress on to the request.
 * Inside a deferred it then takes one of two paths. Without an annotation it orientation-corrects
 * and scales the thumbnail; with one it stacks the annotation over it and renders the layers. In
 * both branches the output size comes from the request's mipmap level applied to the document
 * thumbnail's width and height.
 */
package tv.dratenix.loilonote.session

import android.graphics.RectF

import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.rendering.imaging.BitmapRenderer
import tv.dratenix.rendering.layers.CanvasProxy
import tv.dratenix.rendering.layers.InstantImageLayer
import tv.dratenix.rendering.layers.LayerComposer
import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.utils.BitmapUtil
import tv.dratenix.utils.Math2D
import tv.dratenix.utils.MipmapSpec
import tv.dratenix.utils.ProgressComposer

internal class DocumentSnapshotThumbnailCallback(
        private val request: SnapshotThumbnailRequest,
        private val progressComposer: ProgressComposer,
        private val thumbSize: ThumbnailSize
) : SuccessCallback<BitmapAndOrientation?, BitmapAndOrientation> {
  override fun run(params: SuccessParams<BitmapAndOrientation?>): Deferred<BitmapAndOrientation> {
    // This is called before either thumbnail request so that the request's progress is composed
    // within the new stage. When compose returns null, nothing is forwarded to request.onProgress.
    progressComposer.next(2)

    val annotationThumbnail = params.value

    // Without an annotation thumbnail the document thumbnail is only scaled;
    // otherwise the annotation is drawn over it.
    return when {
      annotationThumbnail == null -> request.core.promiseResolveDocumentSnapshotThumbnail(
              request.documentId, request.index, thumbSize, request.snapshotId) { p ->
        progressComposer.compose(p.data)?.also { request.onProgress(Transfer(p, it)) }
      }.succeeded { result ->
        defer {
          result.value.run {
            // MipmapSpec derives the target size from the request level and the source width and
            // height, and the bitmap is rotated by its EXIF orientation while being scaled to fit
            // that size.
            request.level.let { MipmapSpec.getSize(it, width.toFloat(), height.toFloat()) }.let { size ->
              BitmapUtil.correctOrientationAndScaleFit(
                      bitmap,
                      exifOrientation,
                      size.x,
                      size.y)
            }
          }.let { BitmapAndOrientation(it) }
        }
      }

      else -> request.core.promiseResolveDocumentSnapshotThumbnail(
              request.documentId, request.index, thumbSize, request.snapshotId) { p ->
        progressComposer.compose(p.data)?.also { request.onProgress(Transfer(p, it)) }
      }.succeeded { result ->
        defer {
          result.value.let { thumb ->
            LayerComposer<CanvasProxy>().use {
              // The document thumbnail is the bottom layer, covering its own full bounds, so its
              // size defines the canvas.
              it.appendLayer(
                      InstantImageLayer(
                              thumb,
                              RectF(0f, 0f, thumb.width.toFloat(), thumb.height.toFloat()),
                              true))
              // The annotation goes on top, placed in a rectangle that Math2D.uniformRect derives
              // from the document thumbnail's size and the annotation's size.
              it.appendLayer(
                      InstantImageLayer(
                              annotationThumbnail,
                              Math2D.uniformRect(
                                      thumb.width.toFloat(),
                                      thumb.height.toFloat(),
                                      annotationThumbnail.width.toFloat(),
                                      annotationThumbnail.height.toFloat()),
                              true))
              // Rendering must happen inside the use block, because the composer is closed when
              // the block ends and its layer is read here. The output size again follows the
              // mipmap level.
              request.level.let { level -> MipmapSpec.getSize(level, thumb.width.toFloat(), thumb.height.toFloat()) }.let { size ->
                BitmapRenderer.render(size.x, size.y, it.unsafeGetLayer())
              }
            }
          }.let { BitmapAndOrientation(it) }
        }
      }
    }.get(params)
  }
}
