/*
 * Main path for loading a document thumbnail of a given size: on the scheduler for its key it
 * takes the cached file or downloads it, then ThumbnailDeferSuccess decodes the File. Download
 * progress goes through a distributor to onProgress as Transfer objects. The scheduler and the
 * distributor are both pushed onto the call's scope before the work starts.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.loilonote.util.concurrent.ProgressDistributorMap
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.Progress
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.utils.BitmapAndOrientation

internal class ThumbnailDownloadWhen(
    val core: UserSessionCore,
    val documentId: Long,
    val index: Int,
    val size: ThumbnailSize,
    val onProgress: (Any?) -> Unit
) : (WhenParams) -> Deferred<BitmapAndOrientation> {
    override fun invoke(it: WhenParams): Deferred<BitmapAndOrientation> {
        val key = getDownloadDocumentThumbnailKey(documentId, index, size)
        val downloadLock = it.scope.push(core.serialSchedulerMap.get(key))

        // A local class that reads onProgress from the enclosing instance and pairs each Progress
        // with the WhenParams of this invocation.
        class ProgressRelay(private val params: WhenParams) : (Progress) -> Unit {
            override fun invoke(p: Progress) {
                onProgress(Transfer(params, p))
            }
        }
        val distributor = it.scope.push(core.progressManager.get(key, ProgressRelay(it)))

        class DownloadFileWork(private val distributor: ProgressDistributorMap.ProgressDistributor<Progress>) : (WhenParams) -> Deferred<*> {
            // This it is the inner step's WhenParams; it shadows the outer one and is the value
            // passed to the download's get.
            override fun invoke(it: WhenParams): Deferred<*> {
                val file = core.getDocumentThumbnailCacheFile(documentId, index, size)
                return when (file) {
                    null -> core.promiseDownloadDocumentThumbnailFile(
                        documentId, index, size, distributor
                    ).get(it)
                    else -> deferSuccess(file)
                }
            }
        }

        return promiseWhen(DownloadFileWork(distributor))
            .succeeded(ThumbnailDeferSuccess(this))
            .getOn(downloadLock.get(), it)
    }
}
