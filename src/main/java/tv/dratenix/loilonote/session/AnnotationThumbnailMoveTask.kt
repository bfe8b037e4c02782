/*
 * Moves a downloaded annotation thumbnail from its temp file into the cache and records it in the
 * database. The extension comes from the response headers and content type, and the cache path is
 * keyed by server, document, page, size and that extension.
 */
package tv.dratenix.loilonote.session

import java.io.File
import java.io.IOException

import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.db2.createOrUpdateDocumentAnnotationThumbnail
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.HttpUtils
import tv.dratenix.promise.http.ResponseFile

internal class AnnotationThumbnailMoveTask(
        val callback: AnnotationThumbnailMoveCallback,
        val params: SuccessParams<ResponseFile>): ()->File {
    override fun invoke(): File {
        val fileExt: String = HttpUtils.getContentFileExtension(
                (params.value as ResponseFile).headers, (params.value as ResponseFile).contentType)
        // A response whose Content-Disposition yields no generation is stored with generation 0.
        val generation = (params.value as ResponseFile).headers.getDocumentGenerationFromContentDisposition() ?: 0L
        // Size is read from the temp file before the rename, while it still holds the download.
        val size = callback.tempFile.file().length()
        if (!callback.tempFile.renameTo(LocalFileManager.getDocumentAnnotationThumbnailCacheFile(
                callback.download.core.context, callback.serverId,
                callback.download.documentId,
                callback.download.pageIndex,
                callback.download.thumbSize, fileExt))) {
            // A failed rename stops here, so no database row is written for a file that never
            // reached the cache.
            throw IOException("Failed to move file.(${callback.tempFile.file().path})")
        }
        Database.open().use {
            it.createOrUpdateDocumentAnnotationThumbnail(
                    callback.serverId, callback.download.documentId,
                    callback.download.pageIndex, callback.download.thumbSize,
                    fileExt, generation, size)
        }
        return callback.tempFile.detach()!!
    }
}
