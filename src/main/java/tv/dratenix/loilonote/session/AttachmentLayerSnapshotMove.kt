/*
 * Moves a temporary attachment-layer snapshot file into its cache location for the document, then
 * records a cache entry with the file's path and size and returns the file. The rename must
 * succeed before the database is touched.
 */
package tv.dratenix.loilonote.session

import java.io.File
import java.io.IOException
import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.db2.createOrUpdateCacheFile
import tv.dratenix.loilonote.model.LocalFileManager

internal class AttachmentLayerSnapshotMove(
  private val step: AttachmentLayerSnapshotStep
) : () -> File {

  override fun invoke(): File {
    // The length is read before the rename and stored as the cache entry's size.
    val fileLength = step.tempFile.file().length()

    val renamed =
      step.tempFile.renameTo(
        LocalFileManager.ensureDocumentAttachmentLayerSnapshotCacheFile(
          step.request.core.context,
          step.serverId,
          step.request.documentId,
          step.request.layerType,
          step.request.snapshotId,
          step.request.index ?: 0
        )
      )

    // A failed rename throws here, so no cache row is written for a file that was not moved.
    if (!renamed) {
      throw IOException("Failed to move file.(${step.tempFile.file().path})")
    }

    Database.open().use {
      it.createOrUpdateCacheFile(
        step.request.cacheId,
        step.tempFile.file().absolutePath,
        fileLength
      )
    }

    // Detaching passes ownership of the file from the temporary holder to the caller.
    return step.tempFile.detach()!!
  }

}
