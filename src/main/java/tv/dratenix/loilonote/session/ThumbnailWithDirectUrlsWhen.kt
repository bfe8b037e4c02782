/*
 * Loads a document page thumbnail of the given size as a decoded bitmap with orientation. It tries
 * the local cache for the given generation first, then the direct URL, then the regular download.
 * The scheduler and progress handler are looked up by the thumbnail key and pushed onto the
 * when-scope. The whole fetch-and-decode chain then runs on that scheduler.
 */
package tv.dratenix.loilonote.session

import java.io.File

import tv.dratenix.loilonote.model.DocumentThumbnailUrls
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.Progress
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.utils.BitmapUtil

internal class ThumbnailWithDirectUrlsWhen(
    val core: UserSessionCore,
    val documentId: Long,
    val index: Int,
    val size: ThumbnailSize,
    val onProgress: (Transfer<Progress>) -> Unit,
    val generation: Long,
    val directUrl: String,
    val directUrls: DocumentThumbnailUrls
): (WhenParams) -> Deferred<BitmapAndOrientation> {
    /**
     * Params supplies the scope the scheduler and progress handler are pushed onto, and the final
     * getOn binds the chain to it.
     */
    override fun invoke(params: WhenParams): Deferred<BitmapAndOrientation> {

        val key = getDownloadDocumentThumbnailKey(
            documentId,
            index,
            size
        )

        // The key depends only on document, index and size, so requests for the same thumbnail get
        // the same scheduler from the map.
        val autoScheduler = params.scope.push(
            core.serialSchedulerMap.get(key)
        )
        val autoOnProgress = params.scope.push(
            core.progressManager.get(key) {
                onProgress(Transfer(params, it))
            }
        )

        return promiseWhen {
            val cacheFile = core.getDocumentThumbnailCacheFile(
                documentId,
                index,
                size,
                generation
            )

            // A null result means no cached file exists for this generation, which forces a
            // download.
            if (cacheFile != null) {
                deferSuccess(cacheFile)
            } else {
                // 直接ダウンロードに失敗したら通常のダウンロードに切り替える
                core.promiseDirectDownloadDocumentThumbnailFile(
                    documentId,
                    index,
                    size,
                    directUrl,
                    autoOnProgress
                ).failed { failParams ->
                    directUrls.isExpired = true
                    // The URL set is marked expired before logging and falling back, so it stays
                    // marked even if the regular download also fails.
                    LoiLog.w("Failed to direct download.", failParams.exception)
                    core.promiseDownloadDocumentThumbnailFile(
                        documentId,
                        index,
                        size,
                        autoOnProgress
                    ).get(failParams)
                }.get(it)
            }
        }.succeeded(
            object: SuccessCallback<File, BitmapAndOrientation> {
                override fun run(params: SuccessParams<File>): Deferred<BitmapAndOrientation> {
                    // Decoding runs inside defer as part of the chain that getOn places on the
                    // key's scheduler.
                    return defer {
                        val context = core.context
                        BitmapUtil.safeDecodeFileAndGetOrientation(context, params.value)
                    }
                }
            }
        ).getOn(
            autoScheduler.get(),
            params
        )
    }
}
