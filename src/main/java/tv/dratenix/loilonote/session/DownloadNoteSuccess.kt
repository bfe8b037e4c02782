/*
 * Runs after the archive download succeeds and defers DownloadNoteBody, which reads the temp zip
 * and the target note through this object's fields. The response value itself is not used.
 */
package tv.dratenix.loilonote.session

import java.io.File

import tv.dratenix.loilonote.model.NoteTag
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.ResponseFile
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.utils.TempFile

internal class DownloadNoteSuccess(
    val outer: DownloadNoteLambda,
    val tempZipFile: TempFile,
) : SuccessCallback<ResponseFile, NoteFile<NoteTag, File>> {
    override fun run(param: SuccessParams<ResponseFile>): Deferred<NoteFile<NoteTag, File>> {
        return defer(DownloadNoteBody(this))
    }
}
