/*
 * Downloads one note's archive from the server into a temporary zip file and reports progress when
 * a listener is given. A successful response goes to DownloadNoteSuccess, which installs the body
 * from that temp file.
 */
package tv.dratenix.loilonote.session

import java.io.File

import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.loilonote.model.NoteTag
import tv.dratenix.loilonote.model.clip.SupportedMediaTypes
import tv.dratenix.napis.downloadNote
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.Progress
import tv.dratenix.promise.ProgressReporter
import tv.dratenix.promise.SuccessParams
import tv.dratenix.utils.TempFile

internal class DownloadNoteLambda(
    val core: UserSessionCore,
    val noteFile: NoteFile<NoteTag, File>,
    private val onProgress: ((Progress) -> Unit)?,
) : (SuccessParams<HttpClientAndToken>) -> Deferred<NoteFile<NoteTag, File>> {

    override fun invoke(param: SuccessParams<HttpClientAndToken>):
            Deferred<NoteFile<NoteTag, File>> {
        val tempZipFile = TempFile(
            LocalFileManager.createTempFile(
                context = this.core.context,
                prefixMustBeOver3Char = "note",
                extension = SupportedMediaTypes.LOILONOTE_NOTE_EXTENSION,
            )
        ).also {
            // Pushing the temp file onto the caller's scope ties it to this promise chain, so it
            // is still available when DownloadNoteSuccess reads it later.
            param.scope.push(it)
        }
        return param.value.client.downloadNote(
            param.value.token,
            this.noteFile.tag.remoteId
        ).writeTo(
            tempZipFile.file()
        ).progress(onProgress?.let { ProgressReporter(it) }).promise()
            .succeeded(DownloadNoteSuccess(this, tempZipFile))
            .get(param)
    }
}
