/*
 * Keeps a local index of notes in an Orma database as extension functions on Connection: lookups
 * and listings, server sync, edit and conflict flags, soft deletion and an upload queue. A sync
 * pass runs beginUpdateNotes, then createOrUpdateNote for each server note, then
 * updateLocalNoteOrder, then endUpdateNotes, which deletes every row still flagged missing.
 * Uploads go through makeNoteEdited or renameNote, then beginNoteUploading, then endNoteUploading
 * or dismissNoteUploading, with delayNoteUploading pushing a pending note back. Every write runs
 * inside a Connection.Transaction, calls notifyFailed on any Throwable and rethrows it.
 */
package tv.dratenix.loilonote.db2

import android.database.sqlite.SQLiteDoneException
import java.sql.Timestamp
import tv.dratenix.loilonote.db2.core.Note
import tv.dratenix.loilonote.db2.core.Note_Schema
import tv.dratenix.loilonote.db2.core.OrmaDatabase
import tv.dratenix.loilonote.model.NoteEditConflictedException
import tv.dratenix.loilonote.model.NoteFileNotFoundException
import tv.dratenix.loilonote.model.NoteTag
import tv.dratenix.loilonote.model.NoteUploadTicket
import tv.dratenix.support.LoiLog

/**
 * Highest listOrder among the course's non-deleting notes; if the query throws SQLiteDoneException
 * the result is -1, so createNote's maxListOrder + 1 becomes 0.
 */
private fun OrmaDatabase.maxNoteListOrder(serverId: Long, userId: Long, courseId: Long): Long = run {
    try {
        connection.rawQueryForLong("SELECT MAX(${Note_Schema.INSTANCE.listOrder.escapedName}) FROM ${Note_Schema.INSTANCE.escapedTableName} WHERE ${Note_Schema.INSTANCE.serverId.escapedName} = ? AND ${Note_Schema.INSTANCE.userId.escapedName} = ? AND ${Note_Schema.INSTANCE.courseId.escapedName} = ? AND ${Note_Schema.INSTANCE.deleting.escapedName} = 0", serverId.toBindableString(), userId.toBindableString(), courseId.toBindableString())
    }
    catch (e: SQLiteDoneException) {
        -1L
    }
}

/**
 * Yields null rather than throwing when no row has this local id.
 */
private fun OrmaDatabase.findNoteById(id: Long): Note? = run {
    selectFromNote().idEq(id).valueOrNull()
}

/**
 * The pair of serverId and remoteId identifies a server copy; user and course are not part of the
 * match.
 */
private fun OrmaDatabase.findNoteBy(serverId: Long, remoteId: Long): Note? = run {
    selectFromNote().serverIdEq(serverId).remoteIdEq(remoteId).valueOrNull()
}

private fun Note.toTag(): NoteTag = run {
    NoteTag(id, remoteId, courseId, title, editAt)
}

private fun Note.toUploadTicket(): NoteUploadTicket = run {
    NoteUploadTicket(id, remoteId, courseId, title, editAt, uploadRequestAt, uploadTriggerAt, version)
}

/**
 * Returns null for an unknown id, while getNoConflictNoteById throws instead.
 */
fun Connection.findNoteById(id: Long): NoteTag? = run {
    orma.findNoteById(id) ?.toTag()
}

/**
 * Throws NoteFileNotFoundException when no row exists, and NoteEditConflictedException unless
 * conflicted is exactly false.
 */
fun Connection.getNoConflictNoteById(id: Long): NoteTag = run {
    val note = orma.findNoteById(id) ?: throw NoteFileNotFoundException("Index of note was not found.")
    if (note.conflicted != false) {
        throw NoteEditConflictedException("Has note version conflict.")
    }
    note.toTag()
}

fun Connection.findNoteBy(serverId: Long, remoteId: Long): NoteTag? = run {
    orma.findNoteBy(serverId, remoteId) ?.toTag()
}

/**
 * Hides soft-deleted notes and sorts by listOrder descending, so a note just made by createNote,
 * which takes max + 1, comes first.
 */
fun Connection.listNotes(serverId: Long, userId: Long, courseId: Long): List<NoteTag> = run {
    orma.selectFromNote()
        .serverIdEq(serverId)
        .userIdEq(userId)
        .courseIdEq(courseId)
        .where(Note_Schema.INSTANCE.deleting, "=", false)
        .orderByListOrderDesc()
        .toList()
        .map { it.toTag() }
}

/**
 * Spans every course of the user, unlike listNotes, and ignores notes that are being deleted.
 */
fun Connection.existsConflictNotes(serverId: Long, userId: Long): Boolean = run {
    orma.selectFromNote()
        .serverIdEq(serverId)
        .userIdEq(userId)
        .where(Note_Schema.INSTANCE.deleting, "=", false)
        .where(Note_Schema.INSTANCE.conflicted, "=", true)
        .count() > 0
}

fun Connection.listConflictNotes(serverId: Long, userId: Long): List<NoteTag> = run {
    orma.selectFromNote()
        .serverIdEq(serverId)
        .userIdEq(userId)
        .where(Note_Schema.INSTANCE.deleting, "=", false)
        .where(Note_Schema.INSTANCE.conflicted, "=", true)
        .toList()
        .map { it.toTag() }
}

/**
 * Reading the maximum order and inserting happen in one transaction, so two creations inside it
 * cannot get the same order. remoteId 0 marks a note not yet on the server. Example: existing
 * orders 3 and 7 give the new note 8.
 */
fun Connection.createNote(serverId: Long, userId: Long, courseId: Long, title: String): NoteTag = run {
    Connection.Transaction(orma).use {
        try {
            val maxListOrder = orma.maxNoteListOrder(serverId, userId, courseId)
            orma.createNote {
                Note(
                    serverId,
                    0L,
                    userId,
                    courseId,
                    title,
                    maxListOrder + 1,
                    Database.now()
                )
            }.toTag()
        }
        catch (e: Throwable) {
            // Flags the transaction as failed before the exception leaves use, which closes it;
            // the same pattern guards every write below.
            it.notifyFailed()
            throw e
        }
    }
}

/**
 * Marks every note of the course missing, including local-only and deleting ones. Any of them that
 * is not cleared again before endUpdateNotes gets deleted there.
 */
fun Connection.beginUpdateNotes(serverId: Long, userId: Long, courseId: Long): Unit = run {
    Connection.Transaction(orma).use {
        try {
            val count = orma.updateNote()
                .serverIdEq(serverId)
                .userIdEq(userId)
                .courseIdEq(courseId)
                .missing(true)
                .execute()
            LoiLog.d("count=$count")
        }
        catch (e: Throwable) {
            it.notifyFailed()
            throw e
        }
    }
}

/**
 * Removes the rows that neither createOrUpdateNote nor updateLocalNoteOrder cleared. It must run
 * last in a sync pass. Returns true when at least one row was deleted.
 */
fun Connection.endUpdateNotes(serverId: Long, userId: Long, courseId: Long): Boolean = run {
    Connection.Transaction(orma).use {
        try {
            val count = orma.deleteFromNote()
                .serverIdEq(serverId)
                .userIdEq(userId)
                .courseIdEq(courseId)
                .where(Note_Schema.INSTANCE.missing, "=", true)
                .execute()
            count > 0
        }
        catch (e: Throwable) {
            it.notifyFailed()
            throw e
        }
    }
}

/**
 * Rescues local-only notes (remoteId 0, not deleting) that beginUpdateNotes flagged missing. It
 * gives them consecutive orders starting at start and clears missing, so endUpdateNotes keeps
 * them. Deleting local-only notes stay missing and are removed by endUpdateNotes.
 */
fun Connection.updateLocalNoteOrder(serverId: Long, userId: Long, courseId: Long, start: Long): Boolean = run {
    Connection.Transaction(orma).use {
        try {
            val notes = orma.selectFromNote()
                .serverIdEq(serverId)
                .userIdEq(userId)
                .courseIdEq(courseId)
                .where(Note_Schema.INSTANCE.missing, "=", true)
                .remoteIdEq(0L)
                .where(Note_Schema.INSTANCE.deleting, "=", false)
                .toList()

            // True if any rescued note had an order different from the one it receives. Example:
            // start 10 with stored orders 10 and 12 yields 10 and 11; the second differs, so the
            // result is true.
            var hasChange = false
            if (notes.size > 0) {
                var order = start
                notes.forEach {
                    if (it.listOrder != order) {
                        hasChange = true
                    }
                    ensureExecuteSingle {
                        orma.updateNote()
                            .idEq(it.id)
                            .listOrder(order)
                            .missing(false)
                            .execute()
                    }
                    order++
                }
            }
            hasChange
        }
        catch (e: Throwable) {
            it.notifyFailed()
            throw e
        }
    }
}

/**
 * Upserts one server note matched by serverId and remoteId. The result is true when a title or
 * order changed or a row was inserted.
 */
fun Connection.createOrUpdateNote(
    serverId: Long,
    userId: Long,
    courseId: Long,
    remoteId: Long,
    title: String,
    version: Long,
    listOrder: Long
): Boolean = run {
    Connection.Transaction(orma).use {
        try {
            val note = orma.selectFromNote()
                .serverIdEq(serverId)
                .remoteIdEq(remoteId)
                .valueOrNull()
            if (note != null) {
                // id is non-null here because the row came from the table.
                val updater = orma.updateNote().idEq(note.id!!)
                var hasChange = false
                // The title is replaced only when the incoming version is newer. Example: stored 3
                // and incoming 4 replace it, while incoming 3 keeps the local title. The version
                // column itself is not written here.
                if (note.version < version) {
                    updater.title(title)
                    hasChange = true
                }
                if (note.listOrder != listOrder) {
                    updater.listOrder(listOrder)
                    hasChange = true
                }
                // missing is cleared even when nothing else changed; otherwise endUpdateNotes
                // would delete a note the server still lists.
                updater.missing(false)
                ensureExecuteSingle { updater.execute() }
                hasChange
            }
            else {
                // New server notes get the remoteId and listOrder the caller supplied.
                ensureInsert {
                    orma.insertIntoNote(
                        Note(
                            serverId,
                            remoteId,
                            userId,
                            courseId,
                            title,
                            listOrder
                        )
                    )
                }
                true
            }
        }
        catch (e: Throwable) {
            it.notifyFailed()
            throw e
        }
    }
}

/**
 * Hard delete by local id with no flag check; a missing row only logs count=0.
 */
fun Connection.removeNoteById(id: Long): Unit = run {
    Connection.Transaction(orma).use {
        try {
            val count = orma.deleteFromNote().idEq(id).execute()
            LoiLog.d("count=$count")
        }
        catch (e: Throwable) {
            it.notifyFailed()
            throw e
        }
    }
}

/**
 * Returns true when a row with this server identity existed and was deleted.
 */
fun Connection.removeNoteBy(serverId: Long, remoteId: Long): Boolean = run {
    Connection.Transaction(orma).use {
        try {
            val count = orma.deleteFromNote()
                .serverIdEq(serverId)
                .remoteIdEq(remoteId)
                .execute()
            count > 0
        }
        catch (e: Throwable) {
            it.notifyFailed()
            throw e
        }
    }
}

/**
 * A soft delete. deleting hides the note from listings and the upload queue, and listDeletingNotes
 * returns it. A byteLength of -1 fails the > 0 filter in getNoteCacheBytes.
 */
fun Connection.setNoteDeleting(id: Long) {
    Connection.Transaction(orma).use {
        try {
            val count = orma.updateNote()
                .idEq(id)
                .deleting(true)
                .byteLength(-1L)
                .execute()
            LoiLog.d("count=$count")
        }
        catch (e: Throwable) {
            it.notifyFailed()
            throw e
        }
    }
}
/**
 * Adopts a version as the clean local state. It clears edited and conflicted, so the note leaves
 * the upload queue and is no longer reported as conflicted. It stamps editAt with the current
 * time.
 */
fun Connection.resetNoteVersion(id: Long, version: Long, byteLength: Long) {
    Connection.Transaction(orma).use {
        try {
            val count = orma.updateNote()
                .idEq(id)
                .version(version)
                .edited(false)
                .editAt(Database.now())
                .conflicted(false)
                .byteLength(byteLength)
                .execute()
            LoiLog.d("count=$count")
        }
        catch (e: Throwable) {
            it.notifyFailed()
            throw e
        }
    }
}

/**
 * editAt and uploadTriggerAt share one timestamp. Setting the trigger to now restarts the delay
 * window used by beginNoteUploading and estimateUntilNextNoteUploadingMills.
 */
fun Connection.makeNoteEdited(id: Long, byteLength: Long, immediateUpload: Boolean) {
    Connection.Transaction(orma).use {
        try {
            val time = Database.now()
            val updater = orma.updateNote()
                .idEq(id)
                .byteLength(byteLength)
                .edited(true)
                .editAt(time)
                .uploadTriggerAt(time)
            // A requested upload lets beginNoteUploading pick the note before the delay passes,
            // provided its trigger differs from uploadingAt.
            if (immediateUpload) {
                updater.uploadRequested(true)
                updater.uploadRequestAt(time)
            }
            val count = updater.execute()
            LoiLog.d("count=$count")
        }
        catch (e: Throwable) {
            it.notifyFailed()
            throw e
        }
    }
}

/**
 * A conflicted note is skipped by every upload query, and getNoConflictNoteById throws for it.
 */
fun Connection.makeNoteConflicted(id: Long) {
    Connection.Transaction(orma).use {
        try {
            val count = orma.updateNote()
                .idEq(id)
                .conflicted(true)
                .execute()
            LoiLog.d("count=$count")
        }
        catch (e: Throwable) {
            it.notifyFailed()
            throw e
        }
    }
}

/**
 * Must reset conflict flag before call this method.
 */
fun Connection.checkNoteVersion(id: Long, serverVersion: Long): LocalNoteStatus = run {
    // A missing row and a deleting row both report MISSING, and a stored conflict wins over any
    // version comparison.
    val note = orma.findNoteById(id)
    if (note != null) {
        if (note.deleting) {
            LocalNoteStatus.MISSING
        }
        else if (note.conflicted) {
            LocalNoteStatus.CONFLICTED
        }
        else if (note.version >= serverVersion) {
            LocalNoteStatus.NEW
        }
        else {
            // Local is behind here. Unedited notes are simply OLD, while edited ones count as NEW
            // only when exactly one version behind. Example: local 5 edited with server 6 gives
            // NEW, and with server 7 gives CONFLICTED.
            if (note.edited) {
                if (note.version + 1 == serverVersion) {
                    LocalNoteStatus.NEW
                }
                else {
                    LocalNoteStatus.CONFLICTED
                }
            }
            else {
                LocalNoteStatus.OLD
            }
        }
    }
    else {
        LocalNoteStatus.MISSING
    }
}

/**
 * Returns every eligible edited note, oldest trigger first. It is read-only and runs no
 * transaction. Unlike beginNoteUploading it stamps nothing, so the delay and request rules do not
 * apply.
 */
fun Connection.beginAllNoteUploading(serverId: Long, userId: Long): List<NoteUploadTicket> = run {
    orma.selectFromNote()
        .serverIdEq(serverId)
        .userIdEq(userId)
        .where(Note_Schema.INSTANCE.deleting, "=", false)
        .where(Note_Schema.INSTANCE.conflicted, "=", false)
        .where(Note_Schema.INSTANCE.edited, "=", true)
        .orderByUploadTriggerAtAsc()
        .toList().let { notes ->
            notes.map {
                it.toUploadTicket().apply {
                    LoiLog.d("Begin note uploading. (localId=$localId, remoteId=$remoteId, version=$version, serverId=$serverId, userId=$userId)")
                }
            }
        }
}

/**
 * Claims at most one note, the one with the oldest trigger. Without delayMills any edited,
 * non-conflicted, non-deleting note qualifies.
 */
fun Connection.beginNoteUploading(serverId: Long, userId: Long, delayMills: Long? = null): NoteUploadTicket? = run {
    Connection.Transaction(orma).use {
        try {
            val selector = orma.selectFromNote()
                .serverIdEq(serverId)
                .userIdEq(userId)
                .where(Note_Schema.INSTANCE.deleting, "=", false)
                .where(Note_Schema.INSTANCE.conflicted, "=", false)
                .where(Note_Schema.INSTANCE.edited, "=", true)

            if (delayMills != null) {
                // With a delay, a note qualifies once its last trigger is at least delayMills old,
                // or at once when an immediate upload was requested and no upload of it is running.
                val nowAdjusted = Timestamp(System.currentTimeMillis() - delayMills)
                selector.where(
                    "(${Note_Schema.INSTANCE.uploadRequested.escapedName} = 1 AND ${Note_Schema.INSTANCE.uploadTriggerAt.escapedName} IS NOT ${Note_Schema.INSTANCE.uploadingAt.escapedName}) OR ${Note_Schema.INSTANCE.uploadTriggerAt.escapedName} <= ?",
                    nowAdjusted.toBindableString()
                )
            }

            selector
                .orderByUploadTriggerAtAsc()
                .getOrNull(0)
                ?.also { note ->
                    val uploadingAt = Timestamp(System.currentTimeMillis() + (5 * 1000))

                    val updater = orma.updateNote().idEq(note.id!!)
                    updater.uploadTriggerAt(uploadingAt)
                    // Records the trigger value the ticket carries; delayNoteUploading
                    // compares against it to tell a note that is still uploading from one edited
                    // afterwards.
                    updater.uploadingAt(uploadingAt)
                    ensureExecuteSingle { updater.execute() }
                }
                ?.let {
                    // Re-reads the row so the ticket carries the stamped uploadTriggerAt, which
                    // endNoteUploading compares against the stored value.
                    orma.findNoteById(it.id!!)!!.toUploadTicket().apply {
                        LoiLog.d("Begin note uploading. (localId=$localId, remoteId=$remoteId, version=$version, serverId=$serverId, userId=$userId)")
                    }
                }
        }
        catch (e: Throwable) {
            it.notifyFailed()
            throw e
        }
    }
}

/**
 * Drops the note from the upload queue by clearing edited and the request; remoteId and version
 * stay as stored.
 */
fun Connection.dismissNoteUploading(ticket: NoteUploadTicket) {
    Connection.Transaction(orma).use {
        try {
            LoiLog.w("Dismiss note uploading. (localId=${ticket.localId}, remoteId=${ticket.remoteId}, version=${ticket.version})")
            val count = orma.updateNote()
                .idEq(ticket.localId)
                .edited(false)
                .uploadRequested(false)
                .execute()
            LoiLog.d("count=$count")
        }
        catch (e: Throwable) {
            it.notifyFailed()
            throw e
        }
    }
}

/**
 * Applies an upload result only when the row still exists, is edited or has no remoteId, is not
 * conflicted, and stored version + 1 equals the ticket's version. Example: stored 4 with ticket 5
 * applies; ticket 4 with the same remoteId logs "Not changed"; ticket 7 logs an unexpected
 * version. Every other case only logs.
 */
fun Connection.endNoteUploading(ticket: NoteUploadTicket) {
    Connection.Transaction(orma).use {
        try {
            orma.findNoteById(ticket.localId)
                ?.also {
                    if (!it.edited && it.remoteId != 0L) {
                        LoiLog.w("End note uploading. Note was uploaded. But new version was already downloaded(?). (localId=${ticket.localId}, remoteId=${ticket.remoteId}, version=${ticket.version})")
                    }
                    else if (it.conflicted) {
                        LoiLog.w("End note uploading. Note was uploaded. But note currently conflicted. (localId=${ticket.localId}, remoteId=${ticket.remoteId}, version=${ticket.version})")
                    }
                    else if (it.remoteId == ticket.remoteId && it.version == ticket.version) {
                        LoiLog.w("End note uploading. Not changed. (localId=${ticket.localId}, remoteId=${ticket.remoteId}, version=${ticket.version})")
                    }
                    else if (it.version + 1 != ticket.version) {
                        LoiLog.w("End note uploading. But unexpected stored version. (localId=${ticket.localId}, remoteId=${ticket.remoteId}, version=${ticket.version}, storedVersion=${it.version})")
                    }
                    else {
                        val updater = orma.updateNote()
                            .idEq(ticket.localId)
                            .remoteId(ticket.remoteId)
                            .version(ticket.version)
                        // An unchanged trigger means no edit happened since beginNoteUploading, so
                        // the note is clean. Otherwise, if the uploaded request is still the
                        // current one, only the request is cleared and edited stays for the newer
                        // edit.
                        if (it.uploadTriggerAt == ticket.uploadTriggerAt) {
                            updater.edited(false)
                            updater.uploadRequested(false)
                            LoiLog.d("End note uploading. All edit uploaded. (localId=${ticket.localId}, remoteId=${ticket.remoteId}, version=${ticket.version})")
                        }
                        else if (it.uploadRequested && it.uploadRequestAt == ticket.uploadRequestAt) {
                            updater.uploadRequested(false)
                            LoiLog.d("End note uploading. Edit uploaded. But new edit exist. (localId=${ticket.localId}, remoteId=${ticket.remoteId}, version=${ticket.version})")
                        }
                        else {
                            LoiLog.d("End note uploading. Edit uploaded. But new upload request exist. (localId=${ticket.localId}, remoteId=${ticket.remoteId}, version=${ticket.version})")
                        }
                        // remoteId and version are written in every applied case, even when newer
                        // edits keep the note queued.
                        val count = updater.execute()
                        LoiLog.d("count=$count")
                    }
                }
        }
        catch (e: Throwable) {
            it.notifyFailed()
            throw e
        }
    }
}

/**
 * Restarts the delay for an edited note without an immediate request. The <> comparison skips a
 * note whose trigger still equals the uploadingAt stamp, so a note claimed by beginNoteUploading
 * is left alone until it is edited again.
 */
fun Connection.delayNoteUploading(id: Long) {
    Connection.Transaction(orma).use {
        try {
            val count = orma.updateNote()
                .idEq(id)
                .where(Note_Schema.INSTANCE.edited, "=", true)
                .where(Note_Schema.INSTANCE.uploadRequested, "=", false)
                .where("${Note_Schema.INSTANCE.uploadTriggerAt.escapedName} <> ${Note_Schema.INSTANCE.uploadingAt.escapedName}")
                .uploadTriggerAt(Database.now())
                .execute()
            LoiLog.d("count=$count")
        }
        catch (e: Throwable) {
            it.notifyFailed()
            throw e
        }
    }
}

/**
 * Time until the oldest eligible trigger plus delayMills, floored at 0. Example: a trigger 10000
 * ms ago with a delay of 30000 gives 20000. Long.MAX_VALUE means no eligible note or a null
 * trigger. uploadRequested is not considered here.
 */
fun Connection.estimateUntilNextNoteUploadingMills(serverId: Long, userId: Long, delayMills: Long): Long = run {
    orma.selectFromNote()
        .serverIdEq(serverId)
        .userIdEq(userId)
        .where(Note_Schema.INSTANCE.deleting, "=", false)
        .where(Note_Schema.INSTANCE.conflicted, "=", false)
        .where(Note_Schema.INSTANCE.edited, "=", true)
        .orderByUploadTriggerAtAsc()
        .getOrNull(0)
        ?.uploadTriggerAt ?.let {
            val requestAt = it.time + delayMills
            val currentTime = System.currentTimeMillis()
            if (requestAt < currentTime) {
                0L
            }
            else {
                Math.max(0L, requestAt - currentTime)
            }
        }
        ?: Long.MAX_VALUE
}

/**
 * Marks the note edited with an immediate upload request, as makeNoteEdited does with
 * immediateUpload, but leaves byteLength unchanged.
 */
fun Connection.renameNote(id: Long, title: String): NoteTag = run {
    Connection.Transaction(orma).use {
        try {
            val time = Database.now()
            val count = orma.updateNote()
                .idEq(id)
                .title(title)
                .edited(true)
                .editAt(time)
                .uploadTriggerAt(time)
                .uploadRequested(true)
                .uploadRequestAt(time)
                .execute()
            // A zero count means no row has this id, so the rename throws instead of returning a
            // stale tag.
            if (count <= 0) {
                throw NoteFileNotFoundException("Index of note was not found.")
            }
            // Read inside the same transaction, so the tag reflects the title just written.
            findNoteById(id)!!
        }
        catch (e: Throwable) {
            it.notifyFailed()
            throw e
        }
    }
}

/**
 * Returns soft-deleted notes from every course of the user, the complement of the deleting filter
 * used elsewhere.
 */
fun Connection.listDeletingNotes(serverId: Long, userId: Long): List<NoteTag> = run {
    orma.selectFromNote()
        .serverIdEq(serverId)
        .userIdEq(userId)
        .where(Note_Schema.INSTANCE.deleting, "=", true)
        .toList()
        .map { it.toTag() }
}

fun Connection.updateNoteLastAccessTime(id: Long) {
    Connection.Transaction(orma).use {
        try {
            val count = orma.updateNote()
                .idEq(id)
                .lastAccessedAt(Database.now())
                .execute()
            LoiLog.d("count=$count")
        }
        catch (e: Throwable) {
            it.notifyFailed()
            throw e
        }
    }
}

/**
 * Sums sizes only of unedited notes that exist on the server with a positive byteLength.
 * Soft-deleted notes carry -1 and are therefore left out.
 */
fun Connection.getNoteCacheBytes(): Long  = run {
    orma.connection.rawQueryForLong("SELECT SUM(${Note_Schema.INSTANCE.byteLength.escapedName}) FROM ${Note_Schema.INSTANCE.escapedTableName} WHERE ${Note_Schema.INSTANCE.edited.escapedName} = 0 AND ${Note_Schema.INSTANCE.remoteId.escapedName} <> 0 AND ${Note_Schema.INSTANCE.byteLength.escapedName} > 0")
}
