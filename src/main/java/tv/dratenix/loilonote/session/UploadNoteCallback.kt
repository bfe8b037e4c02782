/*
 * Uploads a note's clip assets, then the note itself, and records the outcome in the local
 * database, posting NoteUploadEvent progress on the bus throughout. A single ProgressComposer
 * spans three phases, advanced by next(1), next(2) and next(3): asset upload, note upload and the
 * database update. The note is zipped into a scoped temporary file at the next version, sent
 * through promiseRunUserFunction, and the server reply is applied inside a promiseWhen run on
 * UserSessionCore.NOTE_FILE_ACCESSOR. A version_error reply marks the note conflicted rather than
 * failing the chain. The final then step posts UPLOAD_FINISHED and passes the earlier result
 * along, which exchange(true) then replaces with true.
 */
package tv.dratenix.loilonote.session

import java.net.HttpURLConnection
import tv.dratenix.loilonote.db2.Connection
import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.db2.endNoteUploading
import tv.dratenix.loilonote.db2.makeNoteConflicted
import tv.dratenix.loilonote.db2.setLocalAssetReferenceCompleted
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.loilonote.model.NoteEditConflictedEvent
import tv.dratenix.loilonote.model.NoteSerializer
import tv.dratenix.loilonote.model.NoteUploadEvent
import tv.dratenix.loilonote.model.NoteUploadStatus
import tv.dratenix.loilonote.model.NoteUploadTicket
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.model.clip.SupportedMediaTypes
import tv.dratenix.napis.uploadNote
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.ProgressReporter
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.HttpUtils
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.ProgressComposer
import tv.dratenix.utils.SimpleProgress
import tv.dratenix.utils.TempFile
import tv.dratenix.utils.kotlin.getNamedLong
import tv.dratenix.utils.kotlin.getNamedString

internal class UploadNoteCallback(private val core: UserSessionCore): SuccessCallback<NoteFile<NoteUploadTicket, ArrayList<Clip>>?, Boolean> {

    override fun run(params: SuccessParams<NoteFile<NoteUploadTicket, ArrayList<Clip>>?>): Deferred<Boolean> {
        // With no note file there is nothing to upload, so the result is false and no upload event
        // is posted.
        val file = params.value ?: return deferSuccess(false)
        val progressComposer = ProgressComposer(3)
        core.bus.post(NoteUploadEvent(status = NoteUploadStatus.UPLOADING, progress = progressComposer.start()))
        progressComposer.next(1)
        return core.promiseUploadAssetsInClips(file.body) relay@{
            // compose can return null, and in that case the progress callback posts nothing.
            val composed = progressComposer.compose(it) ?: return@relay
            core.bus.post(NoteUploadEvent(status = NoteUploadStatus.UPLOADING, progress = composed))
        }.succeeded success1@{ uploadAssetsResult ->
            progressComposer.next(2)
            // The note goes up as one past the stored version, so stored version 4 is sent as 5,
            // and on success 5 is recorded through makeUploaded.
            val newVersion = file.tag.version + 1
            // The temp file is pushed onto params.scope instead of being removed here, so it is
            // still there while the upload reads it.
            val temp = params.scope.push(
                    TempFile(LocalFileManager.createTempFile(core.context, "note", SupportedMediaTypes.LOILONOTE_NOTE_EXTENSION)))
            NoteSerializer.zipNote(core.context, file.author, file.body, newVersion, true, temp.file()) // compress and save
            // The remote ids of the clips' assets are sent along with the zipped note.
            val assets = listAssetRemoteIds(file.body)
            return@success1 core.promiseRunUserFunction { clientAndToken ->
                clientAndToken.value.client.uploadNote(clientAndToken.value.token,
                        file.tag.remoteId, file.tag.courseId, newVersion, file.tag.title, temp.file(), assets) {
                    val composed = progressComposer.compose(it) ?: return@uploadNote
                    core.bus.post(NoteUploadEvent(status = NoteUploadStatus.UPLOADING, progress = composed))
                }.asJsonObject(true).promise().get(clientAndToken)
            }.succeeded success2@{ uploadNoteResult ->
                progressComposer.next(3)
                // This reporter maps the database steps, 0 to 3 of 3, into the third progress
                // phase.
                val reporter = ProgressReporter<SimpleProgress> { progress ->
                    val composed = progressComposer.compose(progress) ?: return@ProgressReporter
                    core.bus.post(NoteUploadEvent(status = NoteUploadStatus.UPLOADING, progress = composed))
                }
                return@success2 promiseWhen {
                    reporter.report(SimpleProgress(0, 3))
                    Database.open().use { connection ->
                        val code = uploadNoteResult.value.code
                        val body = uploadNoteResult.value.body
                        // The server rejected the version: mark the note as conflicted.
                        if (code == HttpURLConnection.HTTP_BAD_REQUEST &&
                                body.getNamedString("error") == "version_error") {
                            connection.makeNoteConflicted(file.tag.localId)
                            core.bus.post(NoteEditConflictedEvent())
                            return@promiseWhen deferSuccess(Unit)
                        }
                        reporter.report(SimpleProgress(1, 3))
                        // Any other non-success status throws here, before the reply body is
                        // trusted.
                        HttpUtils.ensureSuccessStatusCode(uploadNoteResult.value)
                        val remoteId = body.getNamedLong("id")
                        // An id of 0 in the reply is treated as a protocol error.
                        if (remoteId == 0L) {
                            LoiLog.e("Upload note result id = 0.")
                            throw ServerProtocolException("Invalid server response.")
                        }
                        // A tag remoteId of 0 accepts any id from the server; otherwise the ids
                        // must match, so a tag holding 42 and a reply holding 43 throws.
                        if (file.tag.remoteId != 0L && file.tag.remoteId != remoteId) {
                            LoiLog.e("Upload note result id is mismatch.")
                            throw ServerProtocolException("Invalid server response.")
                        }
                        reporter.report(SimpleProgress(2, 3))
                        // Both updates share one transaction: when either throws, notifyFailed is
                        // called before the exception is rethrown.
                        Connection.Transaction(connection.orma).use { transaction ->
                            try {
                                connection.endNoteUploading(file.tag.makeUploaded(remoteId, newVersion))
                                connection.setLocalAssetReferenceCompleted(file.tag.localId)
                            } catch (e: Throwable) {
                                transaction.notifyFailed()
                                throw e
                            }
                        }
                        // Asset cleanup runs only once the note is recorded as uploaded and its
                        // asset references are marked completed.
                        core.deleteUnreferencedAssets(connection, file.tag.localId)
                        reporter.report(SimpleProgress(3, 3))
                        return@promiseWhen deferSuccess(Unit)
                    }
                }.getOn(UserSessionCore.NOTE_FILE_ACCESSOR, uploadAssetsResult)
            }.get(uploadAssetsResult)
        }.then {
            core.bus.post(NoteUploadEvent(status = NoteUploadStatus.UPLOAD_FINISHED))
            return@then it.asDeferred()
        }.exchange(true).get(params)
    }
}
