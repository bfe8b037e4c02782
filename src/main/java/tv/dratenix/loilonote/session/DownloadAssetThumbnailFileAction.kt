/*
 * Uses an HTTP client and token to download one asset thumbnail, chosen by remote id, index and
 * size, into a temp file. Each HttpProgress is reported as it arrives. The written file then goes
 * to DownloadAssetThumbnailFileCallback, together with the token's server id.
 */
package tv.dratenix.loilonote.session

import java.io.File

import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.napis.downloadAssetThumbnail
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.ProgressReporter
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.HttpProgress
import tv.dratenix.utils.TempFile

internal class DownloadAssetThumbnailFileAction(core: UserSessionCore,
    val remoteAssetId: String,
    val index: Int,
    val size: ThumbnailSize,
    val progressReporter: ProgressReporter<HttpProgress>) : (SuccessParams<HttpClientAndToken>) -> Deferred<File> {
    val core: UserSessionCore = core

    override fun invoke(it: SuccessParams<HttpClientAndToken>): Deferred<File> {
        val token = it.value.token
        val serverId = token.server.id
        // The temp path comes from LocalFileManager for this server, asset, index and size. It is
        // wrapped in TempFile and pushed onto the incoming scope.
        val tempFile = it.scope.push(TempFile(
            LocalFileManager.ensureAssetThumbnailTempFile(core.context, serverId, remoteAssetId, index, size)))

        // Only the size's key is sent to the server. The response body is written into the temp
        // file before the callback runs.
        return it.value.client.downloadAssetThumbnail(token, remoteAssetId, index, size.key)
            .writeTo(tempFile.file())
            .progress { progressReporter.report(it) }
            .promise()
            .succeeded(DownloadAssetThumbnailFileCallback(this, tempFile, serverId))
            .get(it)
    }
}
