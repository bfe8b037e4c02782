/*
 * Follows the same flow as the annotation thumbnail download, but for one snapshot of a page's
 * annotation layer. The snapshotId is part of both the temp path and the request, and
 * SnapshotThumbnailMoveCallback takes over once the body is written. The returned deferred yields
 * the cached File.
 */
package tv.dratenix.loilonote.session

import java.io.File

import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.napis.SignedInToken
import tv.dratenix.napis.downloadAnnotationLayerSnapshotThumbnail
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.ProgressReporter
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.HttpProgress
import tv.dratenix.utils.TempFile

internal class SnapshotThumbnailDownload(
        val core: UserSessionCore,
        val documentId: Long,
        val pageIndex: Int,
        val thumbSize: ThumbnailSize,
        val snapshotId: Long,
        val progressReporter: ProgressReporter<HttpProgress>): (SuccessParams<HttpClientAndToken>)->Deferred<File> {
    override fun invoke(it: SuccessParams<HttpClientAndToken>): Deferred<File> {
        val token: SignedInToken = it.value.token
        val serverId: Long = token.server.id
        val scope = it.scope
        // The temp file is pushed onto the scope taken from the callback parameters; its path
        // includes the snapshot id, so different snapshots of one page never share a temp file.
        val tempFile = scope.push(
                TempFile(LocalFileManager.ensureDocumentAnnotationSnapshotThumbnailTempFile(core.context, serverId, documentId, pageIndex, thumbSize, snapshotId)))

        return it.value.client.downloadAnnotationLayerSnapshotThumbnail(token,
                documentId, snapshotId, pageIndex, thumbSize.key )
                .writeTo(tempFile.file())
                .progress(object: ProgressReporter<HttpProgress> {
                    override fun report(progress: HttpProgress) {
                        progressReporter.report(progress)
                    }
                }).promise().succeeded(SnapshotThumbnailMoveCallback(
                        this, tempFile, serverId))
                .get(it)
    }
}
