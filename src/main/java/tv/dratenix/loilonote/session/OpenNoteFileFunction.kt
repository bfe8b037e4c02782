/*
 * Decides whether a note can be opened from its local body or must be downloaded first, and yields
 * the note together with its body file. Notes with no server copy are opened directly, and notes
 * with no local body are downloaded. Otherwise the version in the server's response header is
 * checked against the local index. That result selects the local copy, a download, or a conflict
 * or missing-index error. Failures of the version request, and most download failures, fall back
 * to the local body whenever it still exists.
 */
package tv.dratenix.loilonote.session

import java.io.File
import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.db2.checkNoteVersion
import tv.dratenix.loilonote.db2.getNoConflictNoteById
import tv.dratenix.loilonote.db2.LocalNoteStatus
import tv.dratenix.loilonote.db2.makeNoteConflicted
import tv.dratenix.loilonote.model.IncompatibleNoteFormatException
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.loilonote.model.NoteEditConflictedException
import tv.dratenix.loilonote.model.NoteFileNotFoundException
import tv.dratenix.loilonote.model.NoteTag
import tv.dratenix.napis.getNoteVersion
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.Progress
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferCancel
import tv.dratenix.promise.kotlin.deferFail
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.BackupFile

class OpenNoteFileFunction(
        private val core: UserSessionCore,
        private val localNoteId: Long,
        private val onProgress: (Progress) -> Unit
) : (WhenParams) -> Deferred<NoteFile<NoteTag, File>> {

    override fun invoke(it: WhenParams): Deferred<NoteFile<NoteTag, File>> {
        val localNote = Database.open().use {
            it.getNoConflictNoteById(localNoteId)
        }
        val noteFile = NoteFile.from(core.context, core.signedInUser, localNote)
        // The body is restored from its backup copy first, so every existence check below sees the
        // recovered file.
        BackupFile.recover(noteFile.body, LocalFileManager.BACKUP_EXTENSION)

        // A remote id of 0 means there is no server copy, so no version check is made and a
        // missing body is an error.
        if (noteFile.tag.remoteId == 0L) {
            if (!noteFile.body.exists()) {
                throw NoteFileNotFoundException("Note file was not found.")
            }
            return deferSuccess(noteFile)
        }

        if (!noteFile.body.exists()) {
            return core.promiseDownloadNote(noteFile, onProgress).get(it)
        }

        // The version comes back only as a response header; a missing header is read as version 0.
        return core.promiseRunUserFunction {
            it.value.client.getNoteVersion(it.value.token, noteFile.tag.remoteId)
                    .noBody().promise().get(it)
        }.succeeded {
            // get version from headers
            defer {
                (it.value.headers["DrateNix-Note-Version"] ?: "0").toLong()
            }
        }.then {
            val result = it.asResult()
            if (result.cancelToken.isCanceled) return@then deferCancel()
            // The version request failed: the local body is used when it exists, otherwise the
            // request's error is passed on.
            if (result.exception != null) {
                if (!noteFile.body.exists()) {
                    return@then deferFail(result.exception)
                }
                return@then deferSuccess(noteFile)
            }

            // A conflict is recorded in the database before the error is thrown, so the note stays
            // marked as conflicted after this open fails.
            Database.open().use { connection ->
                when (connection.checkNoteVersion(noteFile.tag.localId, it.value)) {
                    LocalNoteStatus.MISSING -> {
                        throw NoteFileNotFoundException("Index of note was missed.")
                    }
                    LocalNoteStatus.CONFLICTED -> {
                        LoiLog.d("Detected note version conflict. ")
                        connection.makeNoteConflicted(noteFile.tag.localId)
                        throw NoteEditConflictedException("Detected note version conflict.")
                    }
                    // A newer local edit is kept only when its body exists; without a body, and in
                    // every other status, control falls through to the download.
                    LocalNoteStatus.NEW -> {
                        if (noteFile.body.exists()) {
                            LoiLog.d("Local note is newer than remote.")
                            return@then deferSuccess(noteFile)
                        }
                    }
                    else -> { /* do nothing */ }
                }
            }

            LoiLog.d("Detected newer note. Downloading...")
            core.promiseDownloadNote(noteFile, onProgress).failed {
                LoiLog.w("Failed to download newer note.", it.exception)
                // Missing, conflict and format errors always end the open; any other download
                // failure falls back to the existing local body.
                when (it.exception) {
                    is NoteFileNotFoundException,
                    is NoteEditConflictedException,
                    is IncompatibleNoteFormatException -> {
                        throw it.exception
                    }
                    else -> {
                        if (!noteFile.body.exists()) throw it.exception
                        deferSuccess(noteFile)
                    }
                }
            }.get(it)
        }.get(it)

    }

}
