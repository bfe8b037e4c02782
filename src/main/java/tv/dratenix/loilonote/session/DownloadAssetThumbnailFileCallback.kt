package tv.dratenix.loilonote.session

import java.io.File

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.ResponseFile
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.utils.TempFile

/**
 * Runs after the thumbnail body has been written to the temp file, and hands the file and its
 * server id to DownloadAssetThumbnailFileResult.
 */
internal class DownloadAssetThumbnailFileCallback(
    outer: DownloadAssetThumbnailFileAction,
    val tempFile: TempFile,
    val serverId: Long) : SuccessCallback<ResponseFile, File> {
    val outer: DownloadAssetThumbnailFileAction = outer

    override fun run(params: SuccessParams<ResponseFile>): Deferred<File> {
        // The work is deferred, so it runs only once the download step has succeeded.
        return defer(DownloadAssetThumbnailFileResult(this, params))
    }
}
