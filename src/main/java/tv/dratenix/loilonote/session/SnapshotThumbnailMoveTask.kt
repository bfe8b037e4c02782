/*
 * Moves a downloaded snapshot thumbnail into the cache and records it in the database. The cache
 * path and row are keyed by server, document, page, snapshot id, size and the extension derived
 * from the response headers. Unlike the plain annotation thumbnail, no generation is read or
 * stored.
 */
package tv.dratenix.loilonote.session

import java.io.File
import java.io.IOException

import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.db2.createOrUpdateDocumentAnnotationSnapshotThumbnail
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.HttpUtils
import tv.dratenix.promise.http.ResponseFile

internal class SnapshotThumbnailMoveTask(
        val callback: SnapshotThumbnailMoveCallback,
        val params: SuccessParams<ResponseFile>): ()->File {
    override fun invoke(): File {
        val fileExt: String = HttpUtils.getContentFileExtension(
                (params.value as ResponseFile).headers, (params.value as ResponseFile).contentType)
        // Measured on the temp file before it is moved.
        val size = callback.tempFile.file().length()
        if (!callback.tempFile.renameTo(LocalFileManager.getDocumentAnnotationSnapshotThumbnailCacheFile(
                callback.download.core.context, callback.serverId,
                callback.download.documentId,
                callback.download.pageIndex,
                callback.download.thumbSize, fileExt,
                callback.download.snapshotId))) {
            // On rename failure the database is left untouched.
            throw IOException("Failed to move file.(${callback.tempFile.file().path})")
        }
        Database.open().use {
            it.createOrUpdateDocumentAnnotationSnapshotThumbnail(
                    callback.serverId, callback.download.documentId,
                    callback.download.pageIndex,
                    callback.download.snapshotId, callback.download.thumbSize,
                    fileExt, size)
        }
        // Returns the file held by the temp file after detaching it; the !! throws if detach gives
        // null.
        return callback.tempFile.detach()!!
    }
}
