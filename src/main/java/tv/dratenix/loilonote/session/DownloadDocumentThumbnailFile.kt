/*
 * Downloads one page thumbnail of a document into a temp file held by the request scope. It then
 * moves that file into the thumbnail cache and records it in the database. Control runs in order:
 * build the temp path, download with progress forwarded, then on success rename, store metadata
 * and return the file. The database row is written only after a successful rename, so a failed
 * move leaves no row behind.
 */
package tv.dratenix.loilonote.session

import java.io.File
import java.io.IOException

import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.db2.createOrUpdateDocumentThumbnail
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.napis.downloadDocumentThumbnail
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.ProgressReporter
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.HttpProgress
import tv.dratenix.promise.http.HttpUtils
import tv.dratenix.promise.http.ResponseFile
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.utils.TempFile

internal class DownloadDocumentThumbnailFile(
    private val core: UserSessionCore,
    private val documentId: Long,
    private val pageIndex: Int,
    private val thumbSize: ThumbnailSize,
    private val progressReporter: ProgressReporter<HttpProgress>
) : (SuccessParams<HttpClientAndToken>) -> Deferred<File> {
    override fun invoke(it: SuccessParams<HttpClientAndToken>): Deferred<File> {
        val serverId = it.value.token.server.id

        // The temp file is pushed onto the scope so the request owns it until detach is called at
        // the end of the success step.
        val tempFile = it.scope.push(
            TempFile(
                LocalFileManager.ensureDocumentThumbnailTempFile(
                    core.context,
                    serverId,
                    documentId,
                    pageIndex,
                    thumbSize
                )
            )
        )

        return it.value.client.downloadDocumentThumbnail(it.value.token, documentId, pageIndex, thumbSize.key)
            .writeTo(tempFile.file())
            .progress(object : ProgressReporter<HttpProgress> {
                // Each HTTP progress event is forwarded unchanged to the reporter supplied by the
                // caller.
                override fun report(progress: HttpProgress) {
                    progressReporter.report(progress)
                }
            })
            .promise()
            .succeeded(object : SuccessCallback<ResponseFile, File> {
                override fun run(params: SuccessParams<ResponseFile>): Deferred<File> {
                    // Moves the downloaded file into the cache and records it in the database.
                    return defer {
                        // The size is read from the temp file before the move and stored as the
                        // length of the cache entry.
                        val length = tempFile.file().length()
                        // The extension derived from headers and content type picks the cache file
                        // name and is stored in the database row too.
                        val format = HttpUtils.getContentFileExtension(params.value.headers, params.value.contentType)
                        // The generation comes from Content-Disposition and is recorded as 0 when
                        // the header yields none.
                        val create = params.value.headers.getDocumentGenerationFromContentDisposition() ?: 0L
                        // A failed rename throws IOException, which skips the database write
                        // below.
                        if (!tempFile.renameTo(LocalFileManager.getDocumentThumbnailCacheFile(
                                core.context,
                                serverId,
                                documentId,
                                pageIndex,
                                thumbSize,
                                format
                            ))) throw IOException("Failed to move file.(${tempFile.file().path})")
                        // The database is opened for this single write, and use closes it even if
                        // the write throws.
                        Database.open().use { it.createOrUpdateDocumentThumbnail(serverId, documentId, pageIndex, thumbSize, format, create, length) }
                        // detach hands the file back to the caller; !! makes a null result throw
                        // NullPointerException here.
                        return@defer tempFile.detach()!!
                    }
                }
            })
            .get(it)
    }
}
