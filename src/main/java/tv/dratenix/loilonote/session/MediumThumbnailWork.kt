/*
 * Yields the medium thumbnail File for the fallback, from the local cache when present, otherwise
 * by downloading it.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.loilonote.util.concurrent.ProgressDistributorMap
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.Progress
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.deferSuccess

internal class MediumThumbnailWork(val owner: MediumThumbnailWhen, val progressDistributor: ProgressDistributorMap.ProgressDistributor<Progress>) : (WhenParams) -> Deferred<*> {
    override fun invoke(it: WhenParams): Deferred<*> {
        val file = owner.owner.core.getDocumentThumbnailCacheFile(owner.owner.documentId, owner.owner.index, ThumbnailSize.MEDIUM)

        // A null cache lookup means no cached copy, so a download starts with the distributor from
        // MediumThumbnailWhen and its progress reaches MediumProgressRelay; a cached file succeeds
        // at once and reports no progress.
        return when (file) {
            null -> owner.owner.core.promiseDownloadDocumentThumbnailFile(
                    owner.owner.documentId, owner.owner.index, ThumbnailSize.MEDIUM, progressDistributor
            ).get(it)
            else -> deferSuccess(file)
        }
    }

}
