/*
 * Recovers a failed small-thumbnail load by building the small image from the medium thumbnail of
 * the same document page. This happens only when the session core deems the failure retryable and
 * the requested size is SMALL. The medium file comes from the cache for the given generation if
 * present. Otherwise it is downloaded by direct URL, falling back to the regular download after
 * the URL set is marked expired. That fetch runs on the scheduler and progress handler registered
 * under the medium key, then the core derives a small thumbnail file from it, which is decoded
 * with its orientation.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.DocumentThumbnailUrls
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.FailCallback
import tv.dratenix.promise.FailParams
import tv.dratenix.promise.Progress
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.utils.BitmapUtil

internal class ThumbnailDirectUrlsFailCallback(
    private val core: UserSessionCore,
    private val size: ThumbnailSize,
    private val documentId: Long,
    private val index: Int,
    private val onProgress: (Transfer<Progress>) -> Unit,
    private val generation: Long,
    private val directUrl: String,
    private val directUrls: DocumentThumbnailUrls
): FailCallback<BitmapAndOrientation> {
    override fun run(params: FailParams<BitmapAndOrientation>): Deferred<BitmapAndOrientation> {
        // Failures the core does not consider retryable are returned as they came, so the caller
        // still sees the original exception.
        if (!core.shouldRetryToGetThumbnail(params.exception)) {
            return params.asDeferred()
        }

        // 小サイズのみ中サイズのサムネイルから作り直す
        if (size != ThumbnailSize.SMALL) {
            return params.asDeferred()
        }

        return promiseWhen { whenParams ->
            val key = getDownloadDocumentThumbnailKey(
                documentId,
                index,
                ThumbnailSize.MEDIUM
            )

            // The key is built for MEDIUM, not the requested size, so this fetch shares the
            // scheduler and progress entry with any medium-thumbnail load of the same document and
            // index.
            val autoScheduler = whenParams.scope.push(
                core.serialSchedulerMap.get(key)
            )
            val autoOnProgress = whenParams.scope.push(
                core.progressManager.get(key) {
                    // Progress is reported against the outer when-params, the same context the
                    // final file promise is delivered to.
                    onProgress(Transfer(whenParams, it))
                }
            )

            val filePromise = promiseWhen {
                val cacheFile = core.getDocumentThumbnailCacheFile(
                    documentId,
                    index,
                    ThumbnailSize.MEDIUM,
                    generation
                )

                // A cached medium file for this generation skips both downloads.
                if (cacheFile != null) {
                    deferSuccess(cacheFile)
                } else {
                    core.promiseDirectDownloadDocumentThumbnailFile(
                        documentId,
                        index,
                        ThumbnailSize.MEDIUM,
                        directUrl,
                        autoOnProgress
                    ).failed { failParams ->
                        directUrls.isExpired = true
                        LoiLog.w("Failed to direct download.", failParams.exception)
                        // The regular download is chained on the failure's params, so a second
                        // failure propagates through this same promise chain.
                        core.promiseDownloadDocumentThumbnailFile(
                            documentId,
                            index,
                            ThumbnailSize.MEDIUM,
                            autoOnProgress
                        ).get(failParams)
                    }.get(it)
                }
            }

            // Only the file fetch runs on the medium key's scheduler; building the small file and
            // decoding follow in the succeeded steps below.
            filePromise.getOn(
                autoScheduler.get(),
                whenParams
            )
        }.succeeded { successParams ->
            core.promiseCreateSmallThumbnailFileFromMediumThumbnailFile(
                successParams.value,
                documentId,
                index
            ).succeeded {
                // Decoding happens here on the freshly created small file, not on the medium file.
                deferSuccess(BitmapUtil.safeDecodeFileAndGetOrientation(core.context, it.value))
            }.get(successParams)
        }.get(params)
    }
}
