/*
 * Finishes a snapshot thumbnail download by moving the thumbnail into a cache path keyed by
 * server, document, page, size, extension and snapshot. It then records the thumbnail in the
 * database with its byte length. The extension comes from the response headers and content type.
 */
package tv.dratenix.loilonote.session

import java.io.File
import java.io.IOException
import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.db2.createOrUpdateDocumentSnapshotThumbnail
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.HttpUtils
import tv.dratenix.promise.http.ResponseFile
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.utils.TempFile

internal class SnapshotThumbnailDownloadCallback(
	private val owner: DownloadDocumentSnapshotThumbnailFile,
	private val file: TempFile,
	private val serverId: Long
) : SuccessCallback<ResponseFile, File> {
	// Moves the downloaded thumbnail into the cache and records it in the database.
	override fun run(params: SuccessParams<ResponseFile>): Deferred<File> = defer {
		val headers = params.value.headers
		val fileExtension = HttpUtils.getContentFileExtension(headers, params.value.contentType)
		// Length is taken from the downloaded file before it is moved.
		val length = file.file().length()
		if (!file.renameTo(
				LocalFileManager.getDocumentSnapshotThumbnailCacheFile(
					owner.core.context,
					serverId,
					owner.documentId,
					owner.pageIndex,
					owner.thumbSize,
					fileExtension,
					owner.snapshotId
				)
			)
		) {
			throw IOException("Failed to move file.(${file.file().path})")
		}

		// Runs only once the rename has succeeded; a failed move throws IOException and skips this
		// write.
		Database.open().use {
			it.createOrUpdateDocumentSnapshotThumbnail(
				serverId,
				owner.documentId,
				owner.pageIndex,
				owner.snapshotId,
				owner.thumbSize,
				fileExtension,
				length
			)
		}
		// The !! throws if detach yields null.
		file.detach()!!
	}
}
