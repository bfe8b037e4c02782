package tv.dratenix.loilonote.session

import android.graphics.RectF
import tv.dratenix.loilonote.model.DocumentThumbnailUrls
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.Progress
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.rendering.imaging.BitmapRenderer
import tv.dratenix.rendering.layers.InstantImageLayer
import tv.dratenix.rendering.layers.LayerComposer
import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.utils.Math2D
import tv.dratenix.utils.MipmapLevel
import tv.dratenix.utils.MipmapSpec
import tv.dratenix.utils.ProgressComposer

/**
 * 資料サムネイルを取得し、注釈サムネイルがあれば重ねて合成する
 */
internal class MutableDocumentThumbnailWhenCallback(
	val core: UserSessionCore,
	val level: MipmapLevel,
	val documentId: Long,
	val index: Int,
	val directAnnotThumbUrls: DocumentThumbnailUrls?,
	val onProgress: (Transfer<Progress>) -> Unit,
	val directDocThumbUrls: DocumentThumbnailUrls?
) : (WhenParams) -> Deferred<BitmapAndOrientation?> {

	/**
	 * Resolves the annotation thumbnail first, then the document thumbnail, and overlays the
	 * annotation when one exists; progress from both fetches is reported as one combined sequence.
	 */
	override fun invoke(params: WhenParams): Deferred<BitmapAndOrientation?> {
		val thumbSize = ThumbnailSize.fromMipmapLevel(level)
		// Two stages, annotation fetch then document fetch, so each reported progress is placed
		// within its half of the total.
		val progressComposer = ProgressComposer(2)
		progressComposer.next(1)
		return promiseResolveMutableDocumentAnnotationThumbnailWithDirectUrls(
			core,
			documentId,
			index,
			thumbSize,
			directAnnotThumbUrls
		) {
			progressComposer.compose(it.data)?.also { progress -> onProgress(Transfer(it, progress)) }
		}.succeeded { annotationParams ->
			progressComposer.next(2)
			val annotationThumbnail = annotationParams.value
			// No annotation thumbnail: the document thumbnail alone is handed to
			// DocumentThumbnailFallbackSuccess.
			if (annotationThumbnail == null) {
				promiseResolveMutableDocumentThumbnailWithDirectUrls(
					core,
					documentId,
					index,
					thumbSize,
					directDocThumbUrls,
					onProgress = {
						progressComposer.compose(it.data)?.also { progress ->
							onProgress(Transfer(it, progress))
						}
					}
				).succeeded(DocumentThumbnailFallbackSuccess(params)).get(annotationParams)
			} else {
				promiseResolveMutableDocumentThumbnailWithDirectUrls(
					core,
					documentId,
					index,
					thumbSize,
					directDocThumbUrls,
					onProgress = {
						progressComposer.compose(it.data)?.also { progress ->
							onProgress(Transfer(it, progress))
						}
					}
				).succeeded {
					defer {
						val documentThumbnail: BitmapAndOrientation = it.value
						// The annotation may differ in size from the document thumbnail, so it is
						// fitted into the document's width and height.
						val rect =
							Math2D.uniformRect(
								documentThumbnail.width,
								documentThumbnail.height,
								annotationThumbnail.width,
								annotationThumbnail.height
							)
						// Output size comes from the mipmap level applied to the document's
						// dimensions, not from the annotation's.
						val pixelSize =
							MipmapSpec.getSize(level, documentThumbnail.width, documentThumbnail.height)
						LayerComposer().use { layerComposer ->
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
		}.get(params)
	}

}
