/*
 * Success step after the thumbnail download: it carries the download request, its temp file and
 * the server id, and defers an AnnotationThumbnailMoveTask that does the move and the bookkeeping.
 */
package tv.dratenix.loilonote.session

import java.io.File

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.ResponseFile
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.utils.TempFile

internal class AnnotationThumbnailMoveCallback(
        val download: AnnotationThumbnailDownload,
        val tempFile: TempFile,
        val serverId: Long) : SuccessCallback<ResponseFile, File> {
    override fun run(params: SuccessParams<ResponseFile>): Deferred<File> {
        // move to cached files
        return defer(AnnotationThumbnailMoveTask(this, params))
    }
}
