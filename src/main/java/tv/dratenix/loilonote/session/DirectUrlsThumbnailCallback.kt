package tv.dratenix.loilonote.session

import android.graphics.RectF
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.rendering.imaging.BitmapRenderer
import tv.dratenix.rendering.layers.CanvasProxy
import tv.dratenix.rendering.layers.InstantImageLayer
import tv.dratenix.rendering.layers.LayerComposer
import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.utils.Math2D
import tv.dratenix.utils.MipmapSpec
import tv.dratenix.utils.ProgressComposer

/**
 * Second stage of MutableDocumentThumbnailWhenCallback: resolves the document thumbnail and overlays
 * the annotation thumbnail when one exists; progress goes on through the same composer.
 */
internal class DirectUrlsThumbnailCallback(
	val request: MutableDocumentThumbnailWhenCallback,
	val progressComposer: ProgressComposer
) : SuccessCallback<BitmapAndOrientation?, BitmapAndOrientation?> {
	override fun run(annotationParams: SuccessParams<BitmapAndOrientation?>): Deferred<BitmapAndOrientation?> {
		// The requested size is derived from the mipmap level, the same level that later sizes the
		// composed output.
		val thumbSize = ThumbnailSize.fromMipmapLevel(request.level)
		// Moves the shared composer on before the document thumbnail's progress is forwarded, so
		// it counts after the annotation's.
		progressComposer.next(2)
		val annotationThumbnail = annotationParams.value
		// No annotation thumbnail: the document thumbnail alone is scaled by
		// DirectUrlsScaleCallback.
		return if (annotationThumbnail == null) {
			// The same request as the other branch; only the step that follows it differs.
			request.core.promiseResolveMutableDocumentThumbnailWithDirectUrls(
				request.documentId,
				request.index,
				thumbSize,
				request.directDocThumbUrls,
				onProgress = DirectUrlsProgressForwarder(this)
			).succeeded(DirectUrlsScaleCallback(this)).get(annotationParams)
		} else {
			request.core.promiseResolveMutableDocumentThumbnailWithDirectUrls(
				request.documentId,
				request.index,
				thumbSize,
				request.directDocThumbUrls,
				onProgress = DirectUrlsProgressForwarder(this)
			).succeeded {
				defer {
					val documentThumbnail: BitmapAndOrientation = it.value
					// The annotation may differ in size from the document thumbnail, so it is
					// fitted into the document's width and height.
					val rect =
						Math2D.uniformRect(
							documentThumbnail.width.toFloat(),
							documentThumbnail.height.toFloat(),
							annotationThumbnail.width.toFloat(),
							annotationThumbnail.height.toFloat()
						)
					// Output size comes from the mipmap level applied to the document's
					// dimensions, not from the annotation's.
					val pixelSize =
						MipmapSpec.getSize(request.level, documentThumbnail.width.toFloat(), documentThumbnail.height.toFloat())
					// Use closes the composer once the bitmap is rendered; the block's last value
					// becomes the result.
					LayerComposer<CanvasProxy>().use { layerComposer ->
						layerComposer.appendLayer(
							InstantImageLayer(
								documentThumbnail,
								RectF(
									0f,
									0f,
									documentThumbnail.width.toFloat(),
									documentThumbnail.height.toFloat()
								),
								true
							)
						)
						// Appended after the document layer so that it is drawn on top.
						layerComposer.appendLayer(InstantImageLayer(annotationThumbnail, rect, true))
						// Rendered at pixelSize, so the output follows the document's size at the
						// requested level even when the annotation is larger.
						BitmapAndOrientation(
							BitmapRenderer.render(
								pixelSize.x,
								pixelSize.y,
								layerComposer.unsafeGetLayer()
							)
						)
					}
				}
			}.get(annotationParams)
		}
	}
}
