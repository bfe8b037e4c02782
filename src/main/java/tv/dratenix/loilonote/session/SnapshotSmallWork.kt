package tv.dratenix.loilonote.session

import java.io.File
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.deferSuccess

/**
 * Gives the file that stands for the SMALL snapshot thumbnail: as in
 * promiseResolveDocumentSnapshotThumbnail, a small snapshot thumbnail falls back to the medium one
 * itself, and no small file is generated or cached.
 */
internal class SnapshotSmallWork(val owner: SnapshotThumbnailSuccess, val mediumFile: File) : (WhenParams) -> Deferred<File> {
    /**
     * Returns the medium file the owner has already resolved, without downloading anything or
     * waiting.
     */
    override fun invoke(it: WhenParams): Deferred<File> = deferSuccess(mediumFile)
}
