package tv.dratenix.loilonote.session

import java.io.File
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.ResponseFile
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.utils.TempFile

/**
 * Passes the downloaded attachment layer temp file on to AttachmentLayerMoveTask, which moves it
 * into the cache and records it.
 */
internal class AttachmentLayerMoveCallback(
        val download: AttachmentLayerDownloadLambda,
        val tempFile: TempFile,
        val serverId: Long) : SuccessCallback<ResponseFile, File> {
    override fun run(params: SuccessParams<ResponseFile>): Deferred<File> {
        // The response value is not read; the move works from the temp file and serverId that this
        // callback carries.
        return defer(AttachmentLayerMoveTask(this))
    }
}
