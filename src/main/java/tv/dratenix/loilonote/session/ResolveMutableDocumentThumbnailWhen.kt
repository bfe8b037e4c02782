/*
 * Loads a document page thumbnail of the requested size as a decoded bitmap with orientation. It
 * looks up the thumbnail generation, reuses the cached file for that generation or downloads it,
 * and then decodes the file. The whole chain runs on the serial scheduler for the document, index
 * and size key, and progress goes through the matching distributor.
 */
package tv.dratenix.loilonote.session

import java.io.File

import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.Progress
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.TaggedCancelState
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.utils.BitmapUtil

internal class ResolveMutableDocumentThumbnailWhen(
    val core: UserSessionCore,
    private val documentId: Long,
    private val index: Int,
    private val size: ThumbnailSize,
    private val onProgress: (Transfer<Progress>) -> Unit
) : (WhenParams) -> Deferred<BitmapAndOrientation> {
    override fun invoke(it: WhenParams): Deferred<BitmapAndOrientation> {
        // A single key per document, page index and size selects both the serial scheduler and the
        // progress distributor.
        val key = getDownloadDocumentThumbnailKey(documentId, index, size)
        val scheduler = it.scope.push(
            core.serialSchedulerMap.get(key)
        )

        val distributor = it.scope.push(
            core.progressManager.get(key) { progress ->
                onProgress(Transfer(it, progress))
            }
        )

        // A null generation is passed straight to the cache lookup, and a null file from that
        // lookup leads to the download.
        return core.promiseGetDocumentThumbnailGeneration(documentId, index, size)
            .succeeded(object : SuccessCallback<Long?, File> {
                override fun run(params: SuccessParams<Long?>): Deferred<File> {
                    val file = core.getDocumentThumbnailCacheFile(
                        documentId,
                        index,
                        size,
                        params.value
                    )

                    return if (file != null) {
                        deferSuccess(file)

                    } else {
                        // The download reports progress through the distributor and shares the
                        // chain's cancellation state through the cast params.
                        core.promiseDownloadDocumentThumbnailFile(
                            documentId,
                            index,
                            size,
                            distributor
                        ).get(params as TaggedCancelState)
                    }
                }
            })
            // 取得したファイルをデコードする
            .succeeded(object : SuccessCallback<File, BitmapAndOrientation> {
                override fun run(params: SuccessParams<File>): Deferred<BitmapAndOrientation> {
                    // Decoding happens in the success step, so a failed download skips it and
                    // comes out as the failure of the chain.
                    return deferSuccess(BitmapUtil.safeDecodeFileAndGetOrientation(core.context, params.value))
                }
            })
            .getOn(scheduler.get(), it)
    }
}
