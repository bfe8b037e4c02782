/*
 * Supplies the file for one attachment-layer snapshot as a promise step that receives an HTTP
 * client and token. A cached file ends the step at once. Otherwise a temp file is registered with
 * the call's scope, and the snapshot is downloaded into it with progress forwarded to the caller's
 * reporter. The result then moves on to AttachmentLayerSnapshotStep together with the server id.
 */
package tv.dratenix.loilonote.session

import java.io.File

import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.napis.DocumentAttachmentLayerType
import tv.dratenix.napis.getAttachmentLayerSnapshot
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.Progress
import tv.dratenix.promise.ProgressReporter
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.HttpProgress
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.utils.SimpleProgress
import tv.dratenix.utils.TempFile

internal class AttachmentLayerSnapshotLoader(
        val core: UserSessionCore,
        val cacheId: String,
        val documentId: Long,
        val index: Int?,
        val layerType: DocumentAttachmentLayerType,
        val snapshotId: Long,
        private val progressReporter: ProgressReporter<Progress>
) : (SuccessParams<HttpClientAndToken>) -> Deferred<File> {
  /**
   * The cache lookup uses index 0 when index is null, so a null index and index 0 hit the same
   * cache file, while the download below passes the null index through unchanged.
   */
  override fun invoke(params: SuccessParams<HttpClientAndToken>): Deferred<File> {
    // A snapshot that is already cached is served without downloading it again.
    core.getDocumentAttachmentLayerSnapshotCacheFile(cacheId, documentId, index ?: 0, layerType, snapshotId)
            ?.apply {
              // Reporting FINISH here lets a caller that tracks progress see completion even
              // though no bytes were transferred.
              progressReporter.report(SimpleProgress.FINISH)
              return deferSuccess(this)
            }

    // The server id is read here and handed to AttachmentLayerSnapshotStep with the downloaded
    // file.
    val host = params.value.token.server.id

    return params.scope.push(TempFile(LocalFileManager.createTempFile(core.context))).let { tempFile ->
      params.value.client.getAttachmentLayerSnapshot(
            params.value.token,
            documentId,
            layerType,
            snapshotId,
            index)
              .writeTo(tempFile.file())
              .progress(object : ProgressReporter<HttpProgress> {
                override fun report(progress: HttpProgress) {
                  // HTTP progress goes unchanged to the same reporter that the cached path reports
                  // FINISH to.
                  progressReporter.report(progress)
                }
              })
              .promise()
              .succeeded(AttachmentLayerSnapshotStep(this, tempFile, host))
    }.get(params)
  }
}
