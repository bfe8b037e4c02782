package tv.dratenix.loilonote.session

import java.io.File
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseWhen

/**
 * Gets the MEDIUM thumbnail file of the page, from the cache or by download, on the MEDIUM key's
 * scheduler, so that the SMALL one can be rebuilt from it.
 */
internal class DocumentThumbnailRetryWhen(val owner: DocumentThumbnailRetryCallback) : (WhenParams) -> Deferred<File> {
    override fun invoke(it: WhenParams): Deferred<File> {
        val key = getDownloadDocumentThumbnailKey(owner.documentId, owner.index, ThumbnailSize.MEDIUM)
        // The same key as the MEDIUM download, so this waits behind any running download of that
        // file instead of fetching it twice.
        val downloadLock = it.scope.push(owner.core.serialSchedulerMap.get(key))
        // Progress of a download under this key reaches owner.onProgress; both are pushed into the
        // scope so they are held for this run.
        val distributor = it.scope.push(owner.core.progressManager.get(key) { p -> owner.onProgress(Transfer(it, p)) })
        return promiseWhen { params ->
            val file = owner.core.getDocumentThumbnailCacheFile(owner.documentId, owner.index, ThumbnailSize.MEDIUM)
            // Checked inside the serial step, so a file finished by an earlier download under this
            // key is found and not fetched again.
            when (file) {
                null -> owner.core.promiseDownloadDocumentThumbnailFile(
                        owner.documentId, owner.index, ThumbnailSize.MEDIUM, distributor
                ).get(params)
                else -> deferSuccess(file)
            }
        }.getOn(downloadLock.get(), it)
    }
}
