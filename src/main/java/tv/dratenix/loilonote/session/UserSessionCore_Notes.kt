/*
 * Extension functions on UserSessionCore that manage the signed-in user's notes: they list cached
 * notes, create, open, copy and de-conflict notes, and run a background upload loop. Local reads
 * are scoped by the signed-in server id and user id, and each step opens its own Database
 * connection inside a use block. Multi-step writes run in a Connection.Transaction that is marked
 * failed on any throwable and then rethrown. New note bodies are written through a TempFile that
 * is detached only after the write completes. File-heavy promises are moved onto
 * UserSessionCore.NOTE_FILE_ACCESSOR, and the upload worker chains peek, upload, server-note
 * deletion and sleep on an AutoResetEvent.
 */
package tv.dratenix.loilonote.session

import com.google.gson.JsonArray
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import kotlin.io.use
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.db2.Connection
import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.db2.beginNoteUploading
import tv.dratenix.loilonote.db2.createNote
import tv.dratenix.loilonote.db2.dismissNoteUploading
import tv.dratenix.loilonote.db2.estimateUntilNextNoteUploadingMills
import tv.dratenix.loilonote.db2.existsConflictNotes
import tv.dratenix.loilonote.db2.findNoteById
import tv.dratenix.loilonote.db2.findUnreferencedAssets
import tv.dratenix.loilonote.db2.getNoConflictNoteById
import tv.dratenix.loilonote.db2.listConflictNotes
import tv.dratenix.loilonote.db2.listNotes
import tv.dratenix.loilonote.db2.moveLocalAssetReference
import tv.dratenix.loilonote.db2.removeAssetById
import tv.dratenix.loilonote.db2.removeCompletedLocalAssetReference
import tv.dratenix.loilonote.db2.removeLocalAssetReferenceByAssetId
import tv.dratenix.loilonote.db2.removeLocalAssetThumbnailByAssetId
import tv.dratenix.loilonote.db2.removeNoteById
import tv.dratenix.loilonote.db2.setLocalAssetReferenceUploading
import tv.dratenix.loilonote.db2.updateNoteLastAccessTime
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.loilonote.model.NoteEditConflictedException
import tv.dratenix.loilonote.model.NoteFileNotFoundException
import tv.dratenix.loilonote.model.NoteSerializer
import tv.dratenix.loilonote.model.NoteTag
import tv.dratenix.loilonote.model.NoteUploadTicket
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.util.RemoteFileNameUtils
import tv.dratenix.napis.copyNotes
import tv.dratenix.promise.AutoResetEvent
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.Progress
import tv.dratenix.promise.Promise
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.http.HttpResponseException
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferCancel
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseRepeat
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.BackupFile
import tv.dratenix.utils.ExponentialBackoff
import tv.dratenix.utils.FileUtils
import tv.dratenix.utils.TempFile

/**
 * Reads only the local database and makes no network call; promiseListFreeNotes passes course id 0
 * for notes outside any course.
 */
internal fun UserSessionCore.listCachedNotes(courseId: Long): List<NoteTag> {
    val backend = signedInUser.token.server.id
    val owner = signedInUser.user.userId
    return Database.open().use { it.listNotes(backend, owner, courseId) }
}

/**
 * Works in two phases: the cached list goes to progress first, then ListNotesThen continues with
 * the same session, course and callback. The promise itself carries Unit, so every list reaches
 * the caller only through progress.
 */
fun UserSessionCore.promiseListNotes(courseId: Long, progress: (Transfer<List<NoteTag>>) -> Unit) : Promise<Unit> {
    return promiseWhen {
                defer {
                    val notes = listCachedNotes(courseId)
                    progress(Transfer(it, notes))
                }
            }.then(ListNotesThen(this, courseId, progress))
}

/**
 * Uses the same two-phase pattern as promiseListNotes, reading cached notes for course id 0 and
 * then continuing with ListFreeNotesThen.
 */
fun UserSessionCore.promiseListFreeNotes(progress: (Transfer<List<NoteTag>>) -> Unit) : Promise<Unit> {
    return promiseWhen {
        defer {
            val notes = listCachedNotes(0)
            progress(Transfer(it, notes))
        }
    }.then(ListFreeNotesThen(this, progress))
}

/**
 * Creates the note row and its empty body file inside one transaction and resolves with the new
 * tag.
 */
fun UserSessionCore.promiseCreateNote(courseId: Long, title: String) : Promise<NoteTag> {
    return promiseWhen { _ -> defer {
        Database.open().use { connection ->
            Connection.Transaction(connection.orma).use { transaction ->
                try {
                    val backend = signedInUser.token.server.id
                    val owner = signedInUser.user.toTag()
                    val persistence = connection.createNote(backend, owner.id, courseId, title)
                    // The body is serialized with an empty clip list into a TempFile at the path
                    // from ensureNoteDataFile. detach() runs only after the writer and stream have
                    // closed, so the file is kept only when serialization finished.
                    TempFile(LocalFileManager.ensureNoteDataFile(context, backend, owner.id, persistence.localId)).use {
                        FileOutputStream(it.file()).use { os ->
                            OutputStreamWriter(os).use { writer ->
                                NoteSerializer.serializeNoteBody(context, owner, ArrayList<Clip>(), false, writer);
                            }
                        }
                        it.detach() // Use as result file.
                    }
                    persistence
                } catch (e: Throwable) {
                    // Marks the transaction failed before use closes it, then rethrows so the
                    // returned promise fails instead of resolving with a tag.
                    transaction.notifyFailed()
                    throw e
                }
            }
        }
    } }
}

/**
 * Delegates the whole download to promiseRunDownload with a DownloadNoteLambda built from this
 * session, the note file and the callback.
 */
internal fun UserSessionCore.promiseDownloadNote(noteFile: NoteFile<NoteTag, File>, onProgress: (Progress) -> Unit) : Promise<NoteFile<NoteTag, File>> {
    return promiseRunDownload(DownloadNoteLambda(this, noteFile, onProgress))
}

/**
 * Runs a three-stage pipeline: OpenNoteFileFunction produces the body file; an edit conflict is
 * turned into success by forking the note; then the body is deserialized and the access time is
 * updated.
 */
fun UserSessionCore.promiseOpenNoteFile(localNoteId: Long, onProgress: (Progress) -> Unit) : Promise<NoteFile<NoteTag, ArrayList<Clip>>> {
    return promiseWhen { args ->
        OpenNoteFileFunction(this, localNoteId, onProgress)(args)
    }.failed {
        if (it.exception is NoteEditConflictedException) {
            // If the note row has vanished, the conflict cannot be resolved and opening fails with
            // NoteFileNotFoundException.
            val originNote = Database.open().use { it.findNoteById(localNoteId) } ?: throw NoteFileNotFoundException("Note index missed.")
            val resolved = resolveNoteEditConflict(originNote)
            // The formatted message names both the original and the resolved title and travels in
            // the NoteFile message, so the caller can tell the user which note was actually
            // opened.
            deferSuccess(NoteFile.from(context, signedInUser, resolved, context.getString(R.string.note_edit_conflict_resolved_format, originNote.title, resolved.title)))
        } else {
            // Any failure other than an edit conflict passes through unchanged.
            it.asDeferred()
        }
    }.succeeded { result ->
        if (!result.value.body.exists()) {
            throw NoteFileNotFoundException("Note file was not found.")
        }
        val clips = NoteSerializer.deserializeNoteBody(context, false, false, result.value.body)
        Database.open().use { connection ->
            connection.updateNoteLastAccessTime(result.value.tag.localId)
            clips.forEach { it.listAssets { _ -> Unit } }
        }
        // Rebuilds the NoteFile with the clip list in place of the File body, keeping server,
        // author, tag and message.
        deferSuccess(NoteFile<NoteTag, ArrayList<Clip>>(result.value.server, result.value.author, result.value.tag, clips, result.value.message))
    }.promiseOn(UserSessionCore.NOTE_FILE_ACCESSOR)
}

private fun UserSessionCore.promiseDownloadNoteAndCopy(noteTag: NoteTag, onProgress: (Progress) -> Unit) : Promise<NoteFile<NoteTag, File>> {
    return promiseRunDownload(DownloadNoteStep(this, noteTag, onProgress))
}

/**
 * Always downloads through promiseDownloadNoteAndCopy without checking for a local body. Unlike
 * promiseOpenNoteFile, it has no conflict handling and does not update the last access time.
 */
fun UserSessionCore.promiseOpenIncompatibleNoteFile(localNoteId: Long, onProgress: (Progress) -> Unit) : Promise<NoteFile<NoteTag, ArrayList<Clip>>> {
    return promiseWhen {
        val tag = Database.open().use { it.getNoConflictNoteById(localNoteId) }
        promiseDownloadNoteAndCopy(tag, onProgress).get(it)
    }.succeeded { result ->
        val clips = NoteSerializer.deserializeNoteBody(context, false, false, result.value.body)
        deferSuccess(NoteFile<NoteTag, ArrayList<Clip>>(result.value.server, result.value.author, result.value.tag, clips, result.value.message))
    }.promiseOn(UserSessionCore.NOTE_FILE_ACCESSOR)
}

/**
 * Runs synchronously: it copies the local body into a new note with a unique title in the same
 * course, moves asset references, then removes the old row and directory. promiseOpenNoteFile
 * calls it from its failure handler.
 */
fun UserSessionCore.resolveNoteEditConflict(originalNote: NoteTag) : NoteTag {
    val backend = signedInUser.token.server.id
    val owner = signedInUser.user.toTag()
    val noteDataFile = LocalFileManager.getNoteDataFile(context, backend, owner.id, originalNote.localId)
    val notes = listCachedNotes(originalNote.courseId)
    // The title is made unique only against the cached titles of the same course.
    val resolvedTitle = RemoteFileNameUtils.toUniqueFileName(originalNote.title, notes.map { it.title })
    val resolved = Database.open().use { connection ->
        val created = Connection.Transaction(connection.orma).use { transaction ->
            try {
                val created = connection.createNote(backend, owner.id, originalNote.courseId, resolvedTitle)
                // Asset references are moved inside the same transaction as the note creation, so
                // the copied body keeps its assets attached to a note.
                connection.moveLocalAssetReference(originalNote.localId, created.localId)
                TempFile(LocalFileManager.ensureNoteDataFile(context, backend, owner.id, created.localId)).use {
                    FileUtils.copy(noteDataFile, it.file())
                    it.detach() // Use as result file.
                }
                created
            } catch (e: Throwable) {
                transaction.notifyFailed()
                throw e
            }
        }
        // Runs after the transaction block has closed, so a failure here does not undo the already
        // created copy.
        connection.removeNoteById(originalNote.localId)
        created
    }
    // Failure to delete the old directory is only logged, and the resolved note is still returned.
    val dir = LocalFileManager.getNoteDir(context, signedInUser.token.server.id, signedInUser.user.userId, originalNote.localId)
    if (dir.exists() && !FileUtils.delete(dir)) {
        LoiLog.w("Failed to delete note dir.")
    }
    return resolved
}

/**
 * Makes sure a body exists locally. A local-only note with no body fails, while a remote note with
 * no body is downloaded and the downloaded tag is returned.
 */
fun UserSessionCore.promiseEnsureNoteFile(localNoteId: Long) : Promise<NoteTag> {
    return promiseWhen {
        val tag = Database.open().use { connection -> connection.getNoConflictNoteById(localNoteId) }
        val ensuringFile = NoteFile.from(context, signedInUser, tag)
        // Recovery runs before the existence checks, so a body that survives only as a backup with
        // BACKUP_EXTENSION counts as present.
        BackupFile.recover(ensuringFile.body, LocalFileManager.BACKUP_EXTENSION)
        if (ensuringFile.tag.remoteId == 0L) {
            // Note without a remote copy.
            if (!ensuringFile.body.exists()) throw NoteFileNotFoundException("Note file was not found.")
            deferSuccess(tag)
        } else {
            // Note with a remote copy.
            if (!ensuringFile.body.exists()) {
                promiseDownloadNote(ensuringFile) {}.succeeded { deferSuccess(it.value.tag) }.get(it)
            } else {
                deferSuccess(tag)
            }
        }
    }.promiseOn(UserSessionCore.NOTE_FILE_ACCESSOR)
}

/**
 * Answers from the local database for the signed-in server and user only.
 */
fun UserSessionCore.existsConflictNotes(): Boolean {
    val backend = signedInUser.token.server.id
    val owner = signedInUser.user.userId
    return Database.open().use { it.existsConflictNotes(backend, owner) }
}

fun UserSessionCore.listConflictNotes(): List<NoteTag> {
    val backend = signedInUser.token.server.id
    val owner = signedInUser.user.userId
    return Database.open().use { it.listConflictNotes(backend, owner) }
}

/**
 * Runs UploadAllNoteEditsAction on NOTE_FILE_ACCESSOR, passing onProgress through.
 */
fun UserSessionCore.promiseUploadAllNoteEdits(onProgress: (Transfer<Progress>) -> Unit) : Promise<Unit> {
    return promiseWhen(UploadAllNoteEditsAction(this, onProgress)).promiseOn(UserSessionCore.NOTE_FILE_ACCESSOR)
}

/**
 * Resolves with the first due upload ticket whose body file exists, or with null when no ticket is
 * returned. A canceled token ends the search with a cancel result.
 */
private fun UserSessionCore.promisePeekNoteUploadingTarget() : Promise<NoteFile<NoteUploadTicket, ArrayList<Clip>>?> {
    return promiseWhen { args ->
        Database.open().use { connection ->
            val backend = signedInUser.token.server.id
            val owner = signedInUser.user.userId
            var target: Deferred<NoteFile<NoteUploadTicket, File>?>? = null
            while (target == null) {
                if (args.cancelToken.isCanceled) {
                    target = deferCancel()
                } else {
                    // A null ticket ends the loop with a null target, which the serve loop
                    // receives after UploadNoteCallback.
                    val ticket = connection.beginNoteUploading(backend, owner, NOTE_UPLOADING_DELAY_MILLS)
                    if (ticket == null) {
                        target = deferSuccess(null)
                    } else {
                        val file = NoteFile.from(context, signedInUser, ticket)
                        BackupFile.recover(file.body, LocalFileManager.BACKUP_EXTENSION)
                        if (file.body.exists()) {
                            // The note's local asset references are marked as uploading before the
                            // file is handed on.
                            connection.setLocalAssetReferenceUploading(ticket.localId)
                            target = deferSuccess(file)
                        } else {
                            // No note file for this ticket; dismiss it and take the next one.
                            connection.dismissNoteUploading(ticket)
                        }
                    }
                }
            }
            // The loop only exits once target has been assigned, so the non-null assertion holds.
            target!!
        }
    }.succeeded { result ->
        val value = result.value
        if (value != null) {
            // Deserialization happens only for a real target; null passes through as a null
            // NoteFile.
            val clips = NoteSerializer.deserializeNoteBody(context, false, false, value.body)
            deferSuccess<NoteFile<NoteUploadTicket, ArrayList<Clip>>?>(NoteFile(value.server, value.author, value.tag, clips))
        } else {
            deferSuccess<NoteFile<NoteUploadTicket, ArrayList<Clip>>?>(null)
        }
    }.promiseOn(UserSessionCore.NOTE_FILE_ACCESSOR)
}

/**
 * Convenience overload that opens its own connection for the cleanup below.
 */
fun UserSessionCore.deleteUnreferencedAssets(localNoteId: Long) {
    Database.open().use {
        deleteUnreferencedAssets(it, localNoteId)
    }
}

/**
 * Each unreferenced asset is removed in its own transaction: asset row, thumbnail, reference, then
 * data directory. A database exception rolls back that asset and stops the loop, leaving later
 * assets and the completed references untouched.
 */
internal fun UserSessionCore.deleteUnreferencedAssets(connection: Connection, localNoteId: Long) {
    /* Delete unreferenced assets */
    val backend = signedInUser.token.server.id
    val unreferencedAssets = connection.findUnreferencedAssets(localNoteId)
    for (id in unreferencedAssets) {
        Connection.Transaction(connection.orma).use { transaction ->
            try {
                LoiLog.d("Deleting unreferenced local asset. id=" + id)
                connection.removeAssetById(id)
                connection.removeLocalAssetThumbnailByAssetId(id)
                connection.removeLocalAssetReferenceByAssetId(id)
                val assetDir = LocalFileManager.getAssetDataDir(context, backend, id)
                // A directory that cannot be deleted is only logged, so the database rows are
                // still removed.
                if (!FileUtils.delete(assetDir)) {
                    LoiLog.w("Failed to delete unreferenced local asset. But ignoring. id=" + id)
                } else {
                    LoiLog.d("Succeeded to delete unreferenced local asset. id=" + id)
                }
            } catch (e: Throwable) {
                transaction.notifyFailed()
                throw e
            }
        }
    }
    // Runs only after every unreferenced asset has been processed without an exception.
    connection.removeCompletedLocalAssetReference(localNoteId)
}

/**
 * The Boolean from UploadNoteCallback drives the serve loop: true means continue at once, false
 * means sleep.
 */
private fun UserSessionCore.promiseUploadNote() : Promise<Boolean> {
    return promisePeekNoteUploadingTarget().succeeded(UploadNoteCallback(this))
}

/**
 * Whatever DeleteServerNotesWhen resolves with is replaced by Unit.
 */
private fun UserSessionCore.promiseDeleteServerNotes() : Promise<Unit> {
    return promiseWhen(DeleteServerNotesWhen(this)).exchange(Unit)
}

/**
 * Note file upload worker.
 *
 * Repeats until canceled. Between uploads it waits on [awakeNoteUploadEvent],
 * backing off exponentially after errors.
 */
fun UserSessionCore.promiseServeNoteUpload(awakeNoteUploadEvent: AutoResetEvent) : Promise<Unit> {
    // Each pass waits for connectivity, attempts one upload and post-processes the outcome. The
    // until block then decides whether to stop or how long to sleep before the next pass.
    return promiseRepeat<Boolean> { args ->
        val i = args.index
        if (!networkStatus.isOnline) {
            // The index is the backoff retry counter; resetting it while offline restarts backoff
            // once the network returns.
            i.set(0) // Reset backoff.
        }
        networkStatus.awaitOnline()
        promiseWhen { deferSuccess(Unit) }
                .then { promiseUploadNote().get(it) }
                .then { result ->
                    val r = result.asResult()
                    val exception = r.exception
                    when {
                        // Cancellation passes through untouched so the until block can stop the
                        // loop.
                        r.cancelToken.isCanceled -> result.asDeferred()
                        exception != null -> {
                            LoiLog.e("Note upload error occurred.", exception)
                            if (networkStatus.isOnline) {
                                // Even after an upload error, server note deletion runs while
                                // online. The original exception is then rethrown so the until
                                // block still sees a failure and backs off.
                                promiseDeleteServerNotes().succeeded<Boolean> { throw exception }
                                        .get(result)
                            } else {
                                result.asDeferred()
                            }
                        }
                        // When the upload reports false, server note deletion runs too, and the
                        // result stays false so the worker sleeps afterwards.
                        !r.value -> promiseDeleteServerNotes().exchange(false).get(result)
                        else -> result.asDeferred()
                    }
                }.get(args)
    }.until { result ->
        defer {
            val i = result.index
            val r = result.asResult()
            when {
                // Returning true ends the repeat; every other branch returns false and loops
                // again.
                r.cancelToken.isCanceled -> true
                r.exception != null -> {
                    val retry = i.getAndIncrement()
                    // Retry 0 uses backoff step 3 and retry 4 uses step 7. Retry 5 and every later
                    // retry use step 8, so the wait stops growing; the interval in seconds is then
                    // converted to milliseconds.
                    val sleep = ExponentialBackoff.getIntervalSeconds(Math.min(8, retry + 3)) * 1000L
                    LoiLog.w("Uploader error occurred. Retry count=$retry. Sleeping($sleep ms).", r.exception)
                    // The wait ends early if the event is set, so new work restarts uploading
                    // without waiting out the full backoff.
                    awakeNoteUploadEvent.await(sleep.toLong(), TimeUnit.MILLISECONDS)
                    false
                }
                else -> {
                    i.set(0) // Reset backoff.
                    // True means another upload can start immediately, with no sleep.
                    val immediateContinue = r.value as Boolean
                    if (immediateContinue) {
                        false
                    } else {
                        // Sleep until the next note upload is due, at most for the polling interval.
                        val backend = signedInUser.token.server.id
                        val owner = signedInUser.user.userId
                        val sleep = Database.open().use {
                            // Sleeps for the shorter of the estimated time to the next due upload
                            // and the polling interval. For example, an estimate of 5000 ms with a
                            // 60000 ms interval sleeps 5000 ms.
                            Math.min(it.estimateUntilNextNoteUploadingMills(backend, owner, NOTE_UPLOADING_DELAY_MILLS), NOTE_UPLOADER_POLLING_INTERVAL_MILLS)
                        }
                        LoiLog.d("Uploader sleeping($sleep ms).")
                        awakeNoteUploadEvent.await(sleep, TimeUnit.MILLISECONDS)
                        false
                    }
                }
            }
        }
    }.exchange(Unit)
}

/**
 * A local-only note resolves unchanged; otherwise the note is downloaded and the updated tag
 * returned. An edit conflict or HTTP 404 falls back to the source tag, and any other failure
 * propagates.
 */
fun UserSessionCore.promiseEnsureNewestNote(sourceNote: NoteTag) : Promise<NoteTag> {
    return promiseWhen {
        if (sourceNote.remoteId == 0L) {
            deferSuccess(sourceNote)
        } else {
            promiseDownloadNote(NoteFile.from(context, signedInUser, sourceNote)) { }
                    .succeeded { deferSuccess(it.value.tag) }
                    .failed {
                        when (val ex = it.exception) {
                            is NoteEditConflictedException -> deferSuccess(sourceNote)
                            is HttpResponseException -> if (ex.code == 404) deferSuccess(sourceNote) else throw ex
                            else -> throw ex
                        }
                    }.get(it)
        }
    }
}

/**
 * Copies on the server by sending a JSON array holding only the source's remote id; the response
 * body is ignored and the result is Unit.
 */
fun UserSessionCore.promiseCopyNoteOnServer(sourceNote: NoteTag, courseId: Long, nameSuffix: String) : Promise<Unit> {
    return promiseRunUserFunction {
        val noteIdsJson = JsonArray().apply {
            add(sourceNote.remoteId)
        }
        it.value.client.copyNotes(it.value.token, noteIdsJson.toString(), courseId, nameSuffix)
                .noBody().promise().get(it)
    }.exchange(Unit)
}

/**
 * Copies locally in one transaction: a new note row in the target course plus a byte copy of the
 * source body. No asset references are created or moved here.
 */
fun UserSessionCore.promiseCopyLocalNote(sourceNote: NoteTag, courseId: Long, nameSuffix: String) : Promise<Unit> {
    return promiseWhen {
        val backend = signedInUser.token.server.id
        val owner = signedInUser.user.toTag()
        val noteDataFile = LocalFileManager.getNoteDataFile(context, backend, owner.id, sourceNote.localId)
        // The suffix is appended directly, so "Lesson" with " copy" becomes "Lesson copy", with no
        // uniqueness check as in resolveNoteEditConflict.
        val newTitle = "${sourceNote.title}${nameSuffix}"
        Database.open().use { connection ->
            Connection.Transaction(connection.orma).use { transaction ->
                try {
                    val resolved = connection.createNote(backend, owner.id, courseId, newTitle)
                    TempFile(LocalFileManager.ensureNoteDataFile(context, backend, owner.id, resolved.localId)).use {
                        FileUtils.copy(noteDataFile, it.file())
                        it.detach() // Use as result file.
                    }
                } catch (e: Throwable) {
                    transaction.notifyFailed()
                    throw e
                }
            }
        }
        deferSuccess<Unit>(Unit)
    }.promiseOn(UserSessionCore.NOTE_FILE_ACCESSOR)
}
