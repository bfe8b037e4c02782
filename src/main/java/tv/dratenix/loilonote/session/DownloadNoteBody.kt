/*
 * Installs a downloaded note archive as the local note body after a version check. The version
 * stored in the zip is compared with the local database row, and the result decides whether to
 * throw, keep the local file, or unzip the clips and rewrite the body under a backup. After a
 * rewrite, the row's version and byte length are updated to match the new body.
 */
package tv.dratenix.loilonote.session

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter

import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.db2.LocalNoteStatus
import tv.dratenix.loilonote.db2.checkNoteVersion
import tv.dratenix.loilonote.db2.makeNoteConflicted
import tv.dratenix.loilonote.db2.resetNoteVersion
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.loilonote.model.NoteEditConflictedException
import tv.dratenix.loilonote.model.NoteFileNotFoundException
import tv.dratenix.loilonote.model.NoteSerializer
import tv.dratenix.loilonote.model.NoteTag
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.BackupFile
import tv.dratenix.utils.FileUtils

internal class DownloadNoteBody(
    private val outer: DownloadNoteSuccess
) : () -> NoteFile<NoteTag, File> {
    override fun invoke(): NoteFile<NoteTag, File> {
        val localNoteFile = outer.outer.noteFile
        val downloadedZipFile = outer.tempZipFile.file()
        // Only the version is read at first, so the conflict checks run before the archive body is
        // unpacked.
        val contentVersion =
            NoteSerializer.unzipNoteVersion(
                zipFile = downloadedZipFile,
            )
        Database.open().use { conn ->
            val version = conn.checkNoteVersion(
                id = localNoteFile.tag.localId,
                serverVersion = contentVersion,
            )
            if (version == LocalNoteStatus.MISSING) {
                throw NoteFileNotFoundException("Index of note was missed.")
            }
            // The row is flagged as conflicted before throwing, so the conflict state persists
            // even though this call fails.
            if (version == LocalNoteStatus.CONFLICTED) {
                LoiLog.d("Detected note version conflict. ")
                conn.makeNoteConflicted(localNoteFile.tag.localId)
                throw NoteEditConflictedException("Detected note version conflict.")
            }
            // Local edits win only when the body file exists. For example, a NEW status with no
            // file on disk falls through and the download is installed.
            if (version == LocalNoteStatus.NEW && localNoteFile.body.exists()) {
                LoiLog.d("Local note is newer than remote.")
                return localNoteFile
            }
            // Unpacking happens before the backup and the write, so a failure here leaves the
            // existing body file untouched.
            val entries = NoteSerializer.unzipNoteBody(
                context = outer.outer.core.context,
                isDownloaded = true,
                checkCompatibility = true,
                zipFile = outer.tempZipFile.file(),
            )
            // The old body is guarded by a BackupFile while it is overwritten.
            BackupFile(
                localNoteFile.body,
                LocalFileManager.BACKUP_EXTENSION
            ).use { backup ->
                FileUtils.ensureDirs(localNoteFile.body.parentFile)
                FileOutputStream(localNoteFile.body).use { stream ->
                    OutputStreamWriter(stream).use { writer ->
                        NoteSerializer.serializeNoteBody(
                            context = outer.outer.core.context,
                            currentUser = localNoteFile.author,
                            clips = entries,
                            forUpload = false,
                            writer = writer
                        )
                    }
                }
                // The length is read after the writer and stream are closed, so it counts the
                // fully written file.
                val totalBytes = localNoteFile.body.length()
                conn.resetNoteVersion(
                    id = localNoteFile.tag.localId,
                    version = contentVersion,
                    byteLength = totalBytes,
                )
                // The backup is deleted only after both the new body and its database row have
                // been written.
                backup.delete()
            }
            LoiLog.d("Succeeded to download newer note.")
            return localNoteFile
        }
    }

}
