/*
 * Downloads one snapshot thumbnail for a single page of a document and resolves to the File that
 * the follow-up callback produces. The temp path is keyed by server, document, page, size and
 * snapshot. It is pushed onto the request scope before the download starts, so the scope holds it
 * for the whole request.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.napis.downloadDocumentSnapshotThumbnail
import tv.dratenix.promise.ProgressReporter
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.HttpProgress
import tv.dratenix.utils.TempFile

/**
 * Success step for a snapshot thumbnail download: writes the body into a temp file owned by the
 * request scope, then hands it to SnapshotThumbnailDownloadCallback.
 */
internal class DownloadDocumentSnapshotThumbnailFile(
    val core: UserSessionCore,
    val documentId: Long,
    val pageIndex: Int,
    val thumbSize: ThumbnailSize,
    val snapshotId: Long,
    private val progressReporter: ProgressReporter<HttpProgress>
) : (SuccessParams<HttpClientAndToken>) -> tv.dratenix.promise.Deferred<java.io.File> {
    override fun invoke(it: SuccessParams<HttpClientAndToken>): tv.dratenix.promise.Deferred<java.io.File> {
        val serverId = it.value.token.server.id
        val scope = it.scope
        // The file is registered with the scope before writeTo, so the download only ever writes
        // into a file the scope holds.
        val tempFile = scope.push(
            TempFile(LocalFileManager.ensureDocumentSnapshotThumbnailTempFile(core.context, serverId, documentId, pageIndex, thumbSize, snapshotId))
        )

        // The server receives thumbSize.key rather than the enum. The callback gets this instance
        // and serverId so it can read the document, page, size and snapshot fields.
        return it.value.client.downloadDocumentSnapshotThumbnail(it.value.token, documentId, snapshotId, pageIndex, thumbSize.key).writeTo(tempFile.file()).progress(
            object : ProgressReporter<HttpProgress> {
                // Each HTTP progress event is passed unchanged to the reporter given at
                // construction.
                override fun report(progress: HttpProgress) {
                    progressReporter.report(progress)
                }
            }
        ).promise().succeeded(SnapshotThumbnailDownloadCallback(this, tempFile, serverId)).get(it)
    }
}
