package tv.dratenix.loilonote.session

import java.io.File
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseWhen

/**
 * Gets the MEDIUM snapshot thumbnail file, from the cache or by download, on the MEDIUM snapshot
 * key's scheduler.
 */
internal class SnapshotThumbnailWork(val owner: SnapshotThumbnailFailCallback) : (WhenParams) -> Deferred<File> {
    override fun invoke(it: WhenParams): Deferred<File> {
        val key = getDownloadDocumentSnapshotThumbnailKey(owner.documentId, owner.index, ThumbnailSize.MEDIUM, owner.snapshotId)
        // Both are pushed onto the scope and released when it closes. The key covers document,
        // page index, size and snapshot.
        val downloadLock = it.scope.push(owner.core.serialSchedulerMap.get(key))
        // Progress of a download already running for the same key reaches this request through the
        // shared distributor.
        val distributor = it.scope.push(owner.core.progressManager.get(key) { p -> owner.onProgress(Transfer(it, p)) })
        // The cache is checked on the key's serial scheduler. A second request therefore waits for
        // the first download, then finds the cached file instead of downloading again.
        return promiseWhen { params ->
            val file = owner.core.getDocumentSnapshotThumbnailCacheFile(owner.documentId, owner.index, ThumbnailSize.MEDIUM, owner.snapshotId)
            when (file) {
                null -> owner.core.promiseDownloadDocumentSnapshotThumbnailFile(
                        owner.documentId, owner.index, ThumbnailSize.MEDIUM, owner.snapshotId, distributor
                ).get(params)
                else -> deferSuccess(file)
            }
        }.getOn(downloadLock.get(), it)
    }
}
