/*
 * Takes the File from SnapshotThumbnailWork and runs SnapshotSmallWork on it, then
 * SnapshotDecodeSuccess, on the scheduler for the small snapshot thumbnail key.
 */
package tv.dratenix.loilonote.session

import java.io.File

import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.utils.BitmapAndOrientation

internal class SnapshotThumbnailSuccess(val owner: SnapshotThumbnailFailCallback) : SuccessCallback<File, BitmapAndOrientation> {
    override fun run(params: SuccessParams<File>): Deferred<BitmapAndOrientation> {
        val mediumFile = params.value as File
        // The key adds snapshotId to the document, index and SMALL, so the lock belongs to that
        // snapshot's small thumbnail rather than to the document's.
        val key = getDownloadDocumentSnapshotThumbnailKey(
                owner.documentId, owner.index, ThumbnailSize.SMALL, owner.snapshotId
        )
        val smallLock = params.scope.push(owner.core.serialSchedulerMap.get(key))

        return promiseWhen(SnapshotSmallWork(this, mediumFile))
            .succeeded(SnapshotDecodeSuccess(this))
            .getOn(smallLock.get(), params)
    }
}
