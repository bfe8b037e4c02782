/*
 * Downloads the thumbnail of one document page into a temp file, moves it into the thumbnail cache
 * and records it in the database. As a function on the HTTP client and token, invoke registers the
 * temp file with the scope, streams the response into it and forwards progress. A deferred success
 * step then renames the file to a cache name that carries the response's file extension. It
 * upserts extension, generation and size, and returns the detached file.
 */
package tv.dratenix.loilonote.session

import java.io.File
import java.io.IOException

import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.db2.createOrUpdateDocumentThumbnail
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.napis.directGet
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.ProgressReporter
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.HttpProgress
import tv.dratenix.promise.http.HttpUtils
import tv.dratenix.promise.http.ResponseFile
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.utils.TempFile

internal class DocumentThumbnailDownload(
  private val core: UserSessionCore,
  private val documentId: Long,
  private val pageIndex: Int,
  private val thumbSize: ThumbnailSize,
  private val directUrl: String,
  private val progressReporter: ProgressReporter<HttpProgress>
) : (SuccessParams<HttpClientAndToken>) -> Deferred<File> {
  override fun invoke(it: SuccessParams<HttpClientAndToken>): Deferred<File> {
    val id = it.value.token.server.id

    // The temp file is keyed by server id, document, page and thumbnail size, and it is held by
    // the scope until the detach below.
    val file = it.scope.push(TempFile(
      LocalFileManager.ensureDocumentThumbnailTempFile(core.context, id, documentId, pageIndex, thumbSize)
    ))
    return it.value.client.directGet(directUrl).writeTo(file.file()).progress(object : ProgressReporter<HttpProgress> {
      override fun report(progress: HttpProgress) {
        this@DocumentThumbnailDownload.progressReporter.report(progress)
      }
    }).promise().succeeded(object : SuccessCallback<ResponseFile, File> {
      override fun run(it: SuccessParams<ResponseFile>): Deferred<File> {
        return defer {
          val contentType = HttpUtils.getContentFileExtension(it.value.headers, it.value.contentType)
          // Generation falls back to 0 when Content-Disposition does not carry one.
          val generation = it.value.headers.getDocumentGenerationFromContentDisposition() ?: 0L
          // Measured before the move, from the downloaded temp file.
          val size = file.file().length()
          // On a failed rename the IOException fails the returned deferred, and the database is
          // left unchanged.
          if (!file.renameTo(
            LocalFileManager.getDocumentThumbnailCacheFile(
              core.context, id, documentId, pageIndex, thumbSize, contentType
            )
          )) {
            throw IOException("Failed to move file.(${file.file().path})")
          }
          Database.open().use { db ->
            db.createOrUpdateDocumentThumbnail(id, documentId, pageIndex, thumbSize, contentType, generation, size)
          }
          // Reached only after the move and the upsert, so an error in either leaves the file
          // attached to the scope.
          file.detach()!!
        }
      }
    }).get(it)
  }
}
