/*
 * Finishes an asset download by renaming the temp file to its cache path, recording the asset in
 * the database and returning the file.
 */
package tv.dratenix.loilonote.session

import java.io.File
import java.io.IOException

import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.db2.createOrUpdateAsset
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.HttpUtils
import tv.dratenix.promise.http.ResponseFile

internal class DownloadAssetFileResult(
        val callback: DownloadAssetFileSuccessCallback,
        val params: SuccessParams<ResponseFile>
): () -> File {
    override fun invoke(): File {
        // The extension comes from the response headers and content type, and it becomes part of
        // the cache file name and the database row.
        val fileExtension = HttpUtils.getContentFileExtension(params.value.headers, params.value.contentType)
        // Read while the data is still at the temp path, then stored with the row.
        val fileSize = callback.tempFile.file().length()
        if (!callback.tempFile.renameTo(
                        LocalFileManager.getAssetCacheFile(callback.outer.userSession.context, callback.serverId, callback.remoteId, fileExtension)
                )) {
            // Stops before the database write, so no row is written for a file that was not moved.
            throw IOException("Failed to move file.(${callback.tempFile.file().path})")
        }
        val newDbAsset = Database.open().use { db ->
            db.createOrUpdateAsset(callback.serverId, callback.remoteId, fileExtension, callback.outer.dbAsset.description, true, fileSize)
        }
        // Puts the stored row's values into the caller's AssetTag.
        callback.outer.dbAsset.apply(newDbAsset)
        return callback.tempFile.detach()!!
    }
}
