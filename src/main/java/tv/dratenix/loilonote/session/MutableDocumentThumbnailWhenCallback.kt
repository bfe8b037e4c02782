/*
 * Runs once the promises it waits on have settled and resolves the annotation thumbnail for one
 * document index, at the thumbnail size that matches the mipmap level. It then passes itself and
 * the shared progress composer to DirectUrlsThumbnailCallback, which continues the chain.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.DocumentThumbnailUrls
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.Progress
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.WhenParams
import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.utils.MipmapLevel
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

	override fun invoke(params: WhenParams): Deferred<BitmapAndOrientation?> {
		val thumbSize = ThumbnailSize.fromMipmapLevel(level)
		// The composer spans two stages and is set to stage 1 here, so the later stage handled
		// through DirectUrlsThumbnailCallback can report its progress on the same scale.
		val progressComposer = ProgressComposer(2)
		progressComposer.next(1)
		return core.promiseResolveMutableDocumentAnnotationThumbnailWithDirectUrls(
			documentId,
			index,
			thumbSize,
			directAnnotThumbUrls
		) {
			// onProgress is called only when compose returns a non-null combined progress.
			progressComposer.compose(it.data)?.also { progress -> onProgress(Transfer(it, progress)) }
		}.succeeded(DirectUrlsThumbnailCallback(this, progressComposer)).get(params)
	}

}
