/*
 * Resolves a thumbnail file for the document, page index, size and generation held by the
 * enclosing ThumbnailWithDirectUrlsWhen. It tries the local cache first, then a download from the
 * direct URL, and if that fails, a regular download. Both downloads report progress through the
 * same distributor. A failed direct download sets the direct URLs' isExpired flag before falling
 * back.
 */
package tv.dratenix.loilonote.session

import java.io.File

import tv.dratenix.loilonote.util.concurrent.ProgressDistributorMap
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.FailCallback
import tv.dratenix.promise.FailParams
import tv.dratenix.promise.Progress
import tv.dratenix.promise.TaggedCancelState
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.support.LoiLog

internal class DirectUrlWhen(
    private val outer: ThumbnailWithDirectUrlsWhen,
    private val distributor: ProgressDistributorMap.ProgressDistributor<Progress>
) : (WhenParams) -> Deferred<File> {
    override fun invoke(it: WhenParams): Deferred<File> {
        val file = outer.core.getDocumentThumbnailCacheFile(
            outer.documentId,
            outer.index,
            outer.size,
            outer.generation
        )

        // A cache hit for this generation resolves at once, without any network request.
        return if (file != null) {
            deferSuccess(file)

        } else {
            outer.core.promiseDirectDownloadDocumentThumbnailFile(
                outer.documentId,
                outer.index,
                outer.size,
                outer.directUrl,
                distributor
            ).failed(object : FailCallback<File> {
                // Casting params to TaggedCancelState lets the fallback download share the
                // cancellation state of the failed chain.
                override fun run(params: FailParams<File>): Deferred<File> {
                    // ダウンロード失敗
                    // 直接ダウンロードのURLなので、URLが失効した可能性がある。
                    // フラグをセットして、通常のダウンロードでやり直す
                    outer.directUrls.isExpired = true
                    LoiLog.w("Failed to direct download.", params.exception)
                    return outer.core.promiseDownloadDocumentThumbnailFile(
                        outer.documentId,
                        outer.index,
                        outer.size,
                        distributor
                    ).get(params as TaggedCancelState)
                }
            }).get(it)
        }
    }
}
