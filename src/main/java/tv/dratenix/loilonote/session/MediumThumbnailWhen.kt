/*
 * First step of the small-thumbnail fallback: fetches the medium thumbnail for the owner's
 * document and index, reporting progress through MediumProgressRelay.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.promiseWhen

internal class MediumThumbnailWhen(val owner: ThumbnailDownloadFail) : (WhenParams) -> Deferred<*> {
    override fun invoke(it: WhenParams): Deferred<*> {
        // The key is built with MEDIUM rather than owner.size, so the scheduler and progress
        // distributor are looked up for the medium thumbnail.
        val key = getDownloadDocumentThumbnailKey(owner.documentId, owner.index, ThumbnailSize.MEDIUM)
        val downloadLock = it.scope.push(owner.core.serialSchedulerMap.get(key))
        val distributor = it.scope.push(owner.core.progressManager.get(key, MediumProgressRelay(this, it)))

        return promiseWhen(MediumThumbnailWork(this, distributor)).getOn(downloadLock.get(), it)
    }
}
