/*
 * Handles the failure of a thumbnail bitmap request by retrying a failed SMALL request through the
 * MEDIUM thumbnail. When the core says the error is retryable and the requested size is SMALL, it
 * gets the MEDIUM file from the cache or by download, on the scheduler for the MEDIUM key. It then
 * builds a small thumbnail file from the MEDIUM file and decodes it into a bitmap with
 * orientation. Any other failure is passed through unchanged.
 */
package tv.dratenix.loilonote.session

import java.io.File

import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.FailCallback
import tv.dratenix.promise.FailParams
import tv.dratenix.promise.Progress
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.TaggedCancelState
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.utils.BitmapUtil

internal class ResolveMutableDocumentThumbnailFail(
    private val core: UserSessionCore,
    private val size: ThumbnailSize,
    private val documentId: Long,
    private val index: Int,
    private val onProgress: (Transfer<Progress>) -> Unit
) : FailCallback<BitmapAndOrientation> {
    override fun run(params: FailParams<BitmapAndOrientation>): Deferred<BitmapAndOrientation> {
        val e = params.exception
        // Errors that the core does not treat as retryable are returned as the same failure.
        if (!core.shouldRetryToGetThumbnail(e))
            return params.asDeferred()

        // すでにMEDIUMの場合はもうこれ以上できることはない
        if (size != ThumbnailSize.SMALL)
            return params.asDeferred()

        // まずはMEDIUMを試す
        return promiseWhen<File> {
            // The key is built for MEDIUM rather than the requested size, so the scheduler and the
            // progress distributor come from the MEDIUM entries of the maps.
            val key = getDownloadDocumentThumbnailKey(documentId, index, ThumbnailSize.MEDIUM)
            val scheduler = it.scope.push(
                core.serialSchedulerMap.get(key)
            )

            // Each progress event is wrapped with the current when params before it reaches
            // onProgress.
            val distributor = it.scope.push(
                core.progressManager.get(key) { progress ->
                    onProgress(Transfer(it, progress))
                }
            )

            // The generation is fetched first because the cache file lookup depends on it, and the
            // whole chain then runs on the MEDIUM scheduler.
            core.promiseGetDocumentThumbnailGeneration(documentId, index, ThumbnailSize.MEDIUM)
                .succeeded(object : SuccessCallback<Long?, File> {
                    override fun run(params: SuccessParams<Long?>): Deferred<File> {
                        val file = core.getDocumentThumbnailCacheFile(
                            documentId,
                            index,
                            ThumbnailSize.MEDIUM,
                            params.value
                        )

                        return if (file != null) {
                            deferSuccess(file)

                        } else {
                            core.promiseDownloadDocumentThumbnailFile(
                                documentId,
                                index,
                                ThumbnailSize.MEDIUM,
                                distributor
                            ).get(params as TaggedCancelState)
                        }
                    }
                })
                .getOn(scheduler.get(), it)
        }.succeeded(object : SuccessCallback<File, BitmapAndOrientation> {
            override fun run(params: SuccessParams<File>): Deferred<BitmapAndOrientation> {
                val file = params.value
                // Derives the small thumbnail file from the medium one and then decodes it,
                // keeping the outer cancellation state through the cast params.
                return core.promiseCreateSmallThumbnailFileFromMediumThumbnailFile(
                    file,
                    documentId,
                    index
                ).succeeded(object : SuccessCallback<File, BitmapAndOrientation> {
                    override fun run(params: SuccessParams<File>): Deferred<BitmapAndOrientation> {
                        return deferSuccess(BitmapUtil.safeDecodeFileAndGetOrientation(core.context, params.value))
                    }
                }).get(params as TaggedCancelState)
            }
        }).get(params)
    }
}
