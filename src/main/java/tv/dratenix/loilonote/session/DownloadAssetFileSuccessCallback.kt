/*
 * Success step of the asset download. It carries the temp file, server id and remote id from
 * DownloadAssetFileLambda and defers a DownloadAssetFileResult, which does the rename and the
 * database update.
 */
package tv.dratenix.loilonote.session

import java.io.File

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.ResponseFile
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.utils.TempFile

internal class DownloadAssetFileSuccessCallback(
        val outer: DownloadAssetFileLambda,
        val tempFile: TempFile,
        val serverId: Long,
        val remoteId: String
) : SuccessCallback<ResponseFile, File> {
    override fun run(params: SuccessParams<ResponseFile>): Deferred<File> {
        return defer(DownloadAssetFileResult(this, params))
    }
}
