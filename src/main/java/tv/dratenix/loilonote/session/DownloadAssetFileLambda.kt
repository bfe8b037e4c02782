/*
 * Downloads an asset's remote file into a temporary file and passes the response on to
 * DownloadAssetFileSuccessCallback, which moves the file into the cache and updates the database.
 * The lambda runs as a success step once an HttpClientAndToken is available. The temp file is
 * pushed onto that step's scope, and each HttpProgress is forwarded to the supplied reporter.
 */
package tv.dratenix.loilonote.session

import java.io.File
import java.io.FileNotFoundException

import tv.dratenix.loilonote.model.AssetTag
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.napis.downloadAsset
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.ProgressReporter
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.HttpProgress
import tv.dratenix.utils.TempFile

internal class DownloadAssetFileLambda(
        val userSession: UserSessionCore,
        val dbAsset: AssetTag,
        val progressReporter: ProgressReporter<HttpProgress>
) : (SuccessParams<HttpClientAndToken>) -> Deferred<File> {
    override fun invoke(it: SuccessParams<HttpClientAndToken>): Deferred<File> {
        // Fails before any temp file is created when the asset has no remote id.
        val remoteId = dbAsset.remoteId ?: throw FileNotFoundException("Remote id is null.")
        val token = it.value.token
        // Together with remoteId, this selects both the temp path and, later, the cache path.
        val serverId = token.server.id
        // acquire temp file
        val tempFile = it.scope.push(TempFile(LocalFileManager.ensureAssetTempFile(userSession.context, serverId, remoteId)))

        // download file
        return it.value.client.downloadAsset(token, remoteId).writeTo(tempFile.file()).progress(object : ProgressReporter<HttpProgress> {
            // Relays each HTTP progress update unchanged to the caller's reporter.
            override fun report(progress: HttpProgress) {
                progressReporter.report(progress)
            }
        }).promise().succeeded(DownloadAssetFileSuccessCallback(this, tempFile, serverId, remoteId)).get(it)
    }
}
