/*
 * Downloads one remote note as a zip into a temporary file, reporting progress when a callback was
 * given, then unzips its body in a deferred step that runs after the download succeeds. Inside a
 * database transaction it creates a local note row whose title is unique within the same server,
 * user and course. It then writes the body to that note's data file and returns a NoteFile holding
 * the server, the user tag and the new note tag. Any failure inside the transaction marks it
 * failed before the error is rethrown.
 */
package tv.dratenix.loilonote.session

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter

import tv.dratenix.loilonote.db2.Connection
import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.db2.createNote
import tv.dratenix.loilonote.db2.listNotes
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.loilonote.model.NoteSerializer
import tv.dratenix.loilonote.model.NoteTag
import tv.dratenix.loilonote.model.clip.SupportedMediaTypes
import tv.dratenix.loilonote.util.RemoteFileNameUtils
import tv.dratenix.napis.downloadNote
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.Progress
import tv.dratenix.promise.ProgressReporter
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.utils.TempFile

internal class DownloadNoteStep(
    private val core: UserSessionCore,
    private val noteTag: NoteTag,
    private val onProgress: ((Progress) -> Unit)?
) : (SuccessParams<HttpClientAndToken>) -> Deferred<NoteFile<NoteTag, File>> {
    override fun invoke(it: SuccessParams<HttpClientAndToken>): Deferred<NoteFile<NoteTag, File>> {
        val context = core.context
        // The zip's TempFile is pushed onto the incoming scope, which ties its lifetime to that
        // scope rather than to this method.
        val tempZipFile =
            it.scope.push(TempFile(LocalFileManager.createTempFile(context, "note", SupportedMediaTypes.LOILONOTE_NOTE_EXTENSION)))

        val httpResult = it.value.client.downloadNote(it.value.token, noteTag.remoteId).writeTo(tempZipFile.file())
        // A ProgressReporter is built only when onProgress is non-null, and the unzip and database
        // work runs only after the download promise succeeds.
        return httpResult.progress(onProgress?.let { callback -> ProgressReporter(callback) }).promise().succeeded {
            defer {
                val noteBody = NoteSerializer.unzipNoteBody(context, true, false, tempZipFile.file())
                Database.open().use { connection ->
                    Connection.Transaction(connection.orma).use { transaction ->
                        try {
                            val server = core.signedInUser.token.server
                            val user = core.signedInUser.user.toTag()
                            val otherNoteTags = connection.listNotes(server.id, user.id, noteTag.courseId)
                            // The titles of the notes already in this course are passed in so the
                            // new local note does not take a title that is already used there.
                            val newName = RemoteFileNameUtils.toUniqueFileName(noteTag.title, otherNoteTags.map { it.title })
                            val tag = connection.createNote(server.id, user.id, noteTag.courseId, newName)

                            val f = TempFile(LocalFileManager.ensureNoteDataFile(context, server.id, user.id, tag.localId))
                            f.use {
                                FileOutputStream(f.file()).use { stream ->
                                    OutputStreamWriter(stream).use { writer ->
                                        NoteSerializer.serializeNoteBody(context, user, noteBody, false, writer)
                                    }
                                }

                                // The file given to NoteFile is the one returned by detach, which
                                // is taken before f.use closes the wrapper.
                                NoteFile(server, user, tag, f.detach()!!)
                            }
                        } catch (e: Throwable) {
                            // The transaction is flagged as failed before use closes it, and the
                            // same error is rethrown so that the returned deferred fails.
                            transaction.notifyFailed()
                            throw e
                        }
                    }
                }
            }
        }.get(it)
    }
}
