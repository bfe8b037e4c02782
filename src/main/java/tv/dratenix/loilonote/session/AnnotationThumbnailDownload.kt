/*
 * Downloads one page's annotation-layer thumbnail and passes it on to be cached. It is invoked
 * with an HTTP client and a signed-in token, writes the response body into a temp file and relays
 * transfer progress. It then chains AnnotationThumbnailMoveCallback, which moves the file into the
 * cache, so the returned deferred yields the cached File.
 */
package tv.dratenix.loilonote.session

import java.io.File

import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.napis.SignedInToken
import tv.dratenix.napis.downloadAnnotationLayerThumbnail
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.ProgressReporter
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.HttpProgress
import tv.dratenix.utils.TempFile

internal class AnnotationThumbnailDownload(
        val core: UserSessionCore,
        val documentId: Long,
        val pageIndex: Int,
        val thumbSize: ThumbnailSize,
        val progressReporter: ProgressReporter<HttpProgress>): (SuccessParams<HttpClientAndToken>)->Deferred<File> {
    override fun invoke(it: SuccessParams<HttpClientAndToken>): Deferred<File> {
        val token: SignedInToken = it.value.token
        val serverId: Long = token.server.id
        // The temp path is built from server id, document, page and size, so each combination gets
        // its own temp file, which is pushed onto the callback's scope.
        val tempFile = it.scope.push(
                TempFile(LocalFileManager.ensureDocumentAnnotationThumbnailTempFile(core.context, serverId, documentId, pageIndex, thumbSize)))

        return it.value.client.downloadAnnotationLayerThumbnail(token,
                documentId, pageIndex, thumbSize.key)
                .writeTo(tempFile.file())
                .progress(object: ProgressReporter<HttpProgress> {
                    override fun report(progress: HttpProgress) {
                        progressReporter.report(progress)
                    }
                }).promise().succeeded(AnnotationThumbnailMoveCallback(
                        this, tempFile, serverId))
                .get(it)
    }
}
