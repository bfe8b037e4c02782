/*
 * Moves a downloaded attachment-layer file into the cache location for its server, document, layer
 * type and page, then records the path and size under the download's cacheId.
 */
package tv.dratenix.loilonote.session

import java.io.File
import java.io.IOException

import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.db2.createOrUpdateCacheFile
import tv.dratenix.loilonote.model.LocalFileManager

internal class AttachmentLayerMoveTask(
        val callback: AttachmentLayerMoveCallback): ()->File {
    override fun invoke(): File {
        // Length is taken before the rename, while the temp path still holds the download.
        val size = callback.tempFile.file().length()
        if (!callback.tempFile.renameTo(LocalFileManager.ensureDocumentAttachmentLayerCacheFile(
                callback.download.session.context, callback.serverId,
                callback.download.documentId,
                callback.download.layerType,
                callback.download.pageIndex))) {
            // Throws when the rename fails, which skips the cache-file database update.
            throw IOException("Failed to move file.(${callback.tempFile.file().path})")
        }
        Database.open().use {
            it.createOrUpdateCacheFile(
                    callback.download.cacheId,
                    callback.tempFile.file().absolutePath, size)
        }
        return callback.tempFile.detach()!!
    }
}
