/*
 * Requests the thumbnail of one annotation snapshot of a document at a mipmap level, as a step
 * that runs from WhenParams. Progress from the fetch passes through a two-stage ProgressComposer.
 * The fetched result then goes to DocumentSnapshotThumbnailCallback, along with this request, the
 * composer and the size.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.Progress
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.WhenParams
import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.utils.MipmapLevel
import tv.dratenix.utils.ProgressComposer

class SnapshotThumbnailRequest(
    val core: UserSessionCore,
    val level: MipmapLevel,
    val documentId: Long,
    val index: Int,
    val snapshotId: Long,
    val onProgress: (Transfer<Progress>) -> Unit
) : (WhenParams) -> Deferred<BitmapAndOrientation> {

    override fun invoke(whenParams: WhenParams): Deferred<BitmapAndOrientation> {
        val size = ThumbnailSize.fromMipmapLevel(level)
        // The snapshot fetch reports as stage 1. The same composer is handed to
        // DocumentSnapshotThumbnailCallback below.
        val progressComposer = ProgressComposer(2)
        progressComposer.next(1)

        return core.promiseResolveDocumentAnnotationSnapshotThumbnail(
            documentId,
            index,
            size,
            snapshotId
        ) { p ->
            val composed = progressComposer.compose(p.data)
            // When the composer returns null, the listener is not called for this update.
            composed?.let { onProgress(Transfer(p, it)) }
        }.succeeded(DocumentSnapshotThumbnailCallback(this, progressComposer, size)).get(whenParams)
    }
}
