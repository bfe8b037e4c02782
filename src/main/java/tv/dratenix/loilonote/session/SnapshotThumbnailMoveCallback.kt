/*
 * Success step after a snapshot thumbnail download; it hands the response, along with the
 * download, temp file and server id it carries, to a deferred SnapshotThumbnailMoveTask.
 */
package tv.dratenix.loilonote.session

import java.io.File

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.ResponseFile
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.utils.TempFile

internal class SnapshotThumbnailMoveCallback(
        val download: SnapshotThumbnailDownload,
        val tempFile: TempFile,
        val serverId: Long) : SuccessCallback<ResponseFile, File> {
    override fun run(params: SuccessParams<ResponseFile>): Deferred<File> {
        // move to cached files
        return defer(SnapshotThumbnailMoveTask(this, params))
    }
}
