/*
 * Finishes a thumbnail download in the same way as DownloadAssetFileResult: it renames the temp
 * file into the thumbnail cache and then creates or updates a thumbnail row. Both the cache path
 * and the row are keyed by server id, remote asset id, index and size, along with the extension
 * taken from the response.
 */
package tv.dratenix.loilonote.session

import java.io.File
import java.io.IOException

import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.db2.createOrUpdateRemoteAssetThumbnail
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.HttpUtils
import tv.dratenix.promise.http.ResponseFile

internal class DownloadAssetThumbnailFileResult(
        val callback: DownloadAssetThumbnailFileCallback,
        val params: SuccessParams<ResponseFile>
) : () -> File {
    override fun invoke(): File {
        val fileExtension =
                HttpUtils.getContentFileExtension(params.value.headers, params.value.contentType)
        // Measured before the move and saved in the thumbnail row.
        val fileSize = callback.tempFile.file().length()
        if (!callback.tempFile.renameTo(
                        LocalFileManager.getAssetThumbnailCacheFile(callback.outer.core.context, callback.serverId, callback.outer.remoteAssetId, callback.outer.index, callback.outer.size, fileExtension)
                )) {
            // A failed rename throws here, so no thumbnail row is written for a file that is not
            // in the cache.
            throw IOException("Failed to move file.(${callback.tempFile.file().path})")
        }

        Database.open().use { db ->
            db.createOrUpdateRemoteAssetThumbnail(
                    callback.serverId,
                    callback.outer.remoteAssetId,
                    callback.outer.index,
                    callback.outer.size,
                    fileExtension,
                    fileSize
            )
        }
        // Returns the file now at its cache path.
        return callback.tempFile.detach()!!
    }
}
