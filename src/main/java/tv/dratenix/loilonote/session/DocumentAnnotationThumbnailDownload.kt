/*
 * Downloads the annotation thumbnail of one document page from a direct URL, moves it into the
 * cache and records it in the database. The class acts as a function on the HTTP client and token.
 * Its invoke registers a temp file on the call's scope and streams the response into it, passing
 * progress on to the caller's reporter. On success, a deferred step names the cache file by the
 * file extension, renames the temp file onto it, upserts a row with extension, generation and
 * size, and yields the detached file.
 */
package tv.dratenix.loilonote.session

import java.io.File
import java.io.IOException

import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.db2.createOrUpdateDocumentAnnotationThumbnail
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

internal class DocumentAnnotationThumbnailDownload(
  private val core: UserSessionCore,
  private val documentId: Long,
  private val pageIndex: Int,
  private val thumbSize: ThumbnailSize,
  private val directUrl: String,
  private val progressReporter: ProgressReporter<HttpProgress>
) : (SuccessParams<HttpClientAndToken>) -> Deferred<File> {
  override fun invoke(it: SuccessParams<HttpClientAndToken>): Deferred<File> {
    val id = it.value.token.server.id

    // The temp path comes from the server id, document, page and size; registering it with the
    // scope pairs with the detach at the end.
    val file = it.scope.push(TempFile(
      LocalFileManager.ensureDocumentAnnotationThumbnailTempFile(core.context, id, documentId, pageIndex, thumbSize)
    ))
    return it.value.client.directGet(directUrl).writeTo(file.file()).progress(object : ProgressReporter<HttpProgress> {
      override fun report(progress: HttpProgress) {
        this@DocumentAnnotationThumbnailDownload.progressReporter.report(progress)
      }
    }).promise().succeeded(object : SuccessCallback<ResponseFile, File> {
      override fun run(it: SuccessParams<ResponseFile>): Deferred<File> {
        return defer {
          val contentType = HttpUtils.getContentFileExtension(it.value.headers, it.value.contentType)
          // A response with no generation in Content-Disposition is stored as generation 0.
          val generation = it.value.headers.getDocumentGenerationFromContentDisposition() ?: 0L
          // The length is read before the rename, while the temp path still holds the bytes.
          val size = file.file().length()
          // A failed rename throws before the database is touched, so no row points at a missing
          // cache file.
          if (!file.renameTo(
            LocalFileManager.getDocumentAnnotationThumbnailCacheFile(
              core.context, id, documentId, pageIndex, thumbSize, contentType
            )
          )) {
            throw IOException("Failed to move file.(${file.file().path})")
          }
          Database.open().use { db ->
            db.createOrUpdateDocumentAnnotationThumbnail(id, documentId, pageIndex, thumbSize, contentType, generation, size)
          }
          // Detaching last means the file is only released from the scope after both the move and
          // the upsert succeed.
          file.detach()!!
        }
      }
    }).get(it)
  }
}
