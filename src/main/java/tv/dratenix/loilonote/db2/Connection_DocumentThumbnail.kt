/*
 * Keeps cache records for four kinds of thumbnail rows (document, document snapshot, document
 * annotation and annotation snapshot) in the Orma database, through Connection extension functions
 * that hand back tag objects instead of entities. Each kind has the same set of functions: a
 * lookup by server, document, page, snapshot where present, and size; an update-then-insert
 * upsert; a delete by id; a refresh of lastAccessedAt; a byte total; and a query for the least
 * recently accessed row older than a cutoff. Every write runs in a Connection.Transaction that is
 * marked failed and rethrown on any Throwable. Annotation rows map onto the same tag classes as
 * plain rows, so a tag alone does not show which table it came from.
 */
package tv.dratenix.loilonote.db2

import java.sql.Timestamp
import java.util.Date

import tv.dratenix.loilonote.db2.core.DocumentAnnotationSnapshotThumbnail
import tv.dratenix.loilonote.db2.core.DocumentAnnotationSnapshotThumbnail_Schema
import tv.dratenix.loilonote.db2.core.DocumentAnnotationThumbnail
import tv.dratenix.loilonote.db2.core.DocumentAnnotationThumbnail_Schema
import tv.dratenix.loilonote.db2.core.DocumentSnapshotThumbnail
import tv.dratenix.loilonote.db2.core.DocumentSnapshotThumbnail_Schema
import tv.dratenix.loilonote.db2.core.DocumentThumbnail
import tv.dratenix.loilonote.db2.core.DocumentThumbnail_Schema
import tv.dratenix.loilonote.db2.core.OrmaDatabase
import tv.dratenix.loilonote.model.DocumentSnapshotThumbnailTag
import tv.dratenix.loilonote.model.DocumentThumbnailTag
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.support.LoiLog

/**
 * Looks up one row by primary key and gives null when no row has that id.
 */
private fun OrmaDatabase.findDocumentThumbnailById(id: Long): DocumentThumbnail? {
    return selectFromDocumentThumbnail()
            .idEq(id)
            .valueOrNull()
}

/**
 * All four keys must match. The size is compared through its key string, which is the same text
 * written to sizeType on insert and turned back into a ThumbnailSize by toTag.
 */
private fun OrmaDatabase.findDocumentThumbnailBy(serverId: Long, remoteId: Long, pageIndex: Int, size: ThumbnailSize): DocumentThumbnail? {
    return selectFromDocumentThumbnail()
            .serverIdEq(serverId)
            .remoteIdEq(remoteId)
            .pageIndexEq(pageIndex)
            .where(DocumentThumbnail_Schema.INSTANCE.sizeType, "=", size.key)
            .valueOrNull()
}

/**
 * Copies the row into a tag and renames remoteId to documentId. byteLength and lastAccessedAt are
 * not carried over, so a caller holding a tag cannot see cache size or age.
 */
private fun DocumentThumbnail.toTag(): DocumentThumbnailTag {
    return DocumentThumbnailTag(
            id = this.id,
            pageIndex = this.pageIndex,
            extension = this.fileExtension,
            size = ThumbnailSize.fromKeyString(this.sizeType),
            serverId = this.serverId,
            documentId = this.remoteId,
            generation = this.generation
    )
}

/**
 * Read-only and opens no transaction. Gives null when no row matches the key set.
 */
fun Connection.findDocumentThumbnailBy(serverId: Long, remoteId: Long, pageIndex: Int, size: ThumbnailSize): DocumentThumbnailTag? {
    return orma.findDocumentThumbnailBy(serverId, remoteId, pageIndex, size)?.toTag()
}

/**
 * Upserts the row keyed by serverId, remoteId, pageIndex and size. On a second call with the same
 * key it overwrites extension, generation and byteLength; the id does not change.
 */
fun Connection.createOrUpdateDocumentThumbnail(
        serverId: Long,
        remoteId: Long,
        pageIndex: Int,
        size: ThumbnailSize,
        extension: String,
        generation: Long,
        byteLength: Long
): DocumentThumbnailTag {

    // The update, re-read and insert share one transaction, so the existence check and the write
    // happen in the same unit of work.
    Connection.Transaction(orma).use { transaction ->
        try {
            // Tries the update first and uses the affected-row count to choose the branch. Worked
            // case for key (1, 42, page 3, size S): the first call updates 0 rows and inserts, and
            // the second call with generation 2 updates 1 row, which is then re-read with
            // generation 2 and the original id. If duplicate rows exist, every one of them is
            // updated.
            if (orma.updateDocumentThumbnail()
                    .serverIdEq(serverId)
                    .remoteIdEq(remoteId)
                    .pageIndexEq(pageIndex)
                    .where(DocumentThumbnail_Schema.INSTANCE.sizeType, "=", size.key)
                    .fileExtension(extension)
                    .generation(generation)
                    .byteLength(byteLength)
                    .lastAccessedAt(Database.now())
                    .execute() > 0) {
                // The update just matched at least one row with this key inside the same
                // transaction, which is why the non-null assertion is used. The re-read is needed
                // because the update query returns only a count, not the row.
                return orma.findDocumentThumbnailBy(serverId, remoteId, pageIndex, size)!!.toTag()
            } else {
                // Runs only when no row had this key. lastAccessedAt is not passed here, so its
                // first value is whatever the entity constructor sets.
                val thumbnail = orma.createDocumentThumbnail {
                    DocumentThumbnail(serverId, remoteId, pageIndex, size.key, extension, generation, byteLength)
                }
                return thumbnail.toTag()
            }
        } catch (e: Throwable) {
            // Marks the transaction failed before the exception propagates. use then closes the
            // transaction whichever way the block ended.
            transaction.notifyFailed()
            throw e
        }
    }
}

/**
 * Deletes only the database row. Any thumbnail file stored elsewhere is untouched by this code.
 */
fun Connection.removeDocumentThumbnailById(id: Long) {
    Connection.Transaction(orma).use { transaction ->
        try {
            val count = orma.deleteFromDocumentThumbnail()
                    .idEq(id)
                    .execute()
            // count is 0 when no row had the id. That case is logged, not treated as an error.
            LoiLog.d("count=$count")
        } catch (e: Throwable) {
            transaction.notifyFailed()
            throw e
        }
    }
}

/**
 * Sets lastAccessedAt to Database.now(). This pushes the row later in the oldest-first order that
 * peekWasteDocumentThumbnailCache uses. A missing id updates 0 rows without failing.
 */
fun Connection.updateDocumentThumbnailLastAccessTime(id: Long) {
    Connection.Transaction(orma).use { transaction ->
        try {
            val count = orma.updateDocumentThumbnail()
                    .idEq(id)
                    .lastAccessedAt(Database.now())
                    .execute()
            LoiLog.d("count=$count")
        } catch (e: Throwable) {
            transaction.notifyFailed()
            throw e
        }
    }
}

/**
 * Adds up byteLength over rows with a strictly positive value only. For example, rows with 100, 0
 * and -1 bytes give 100.
 */
fun Connection.getDocumentThumbnailCacheBytes(): Long =
        orma.connection.rawQueryForLong(
                "SELECT SUM(${DocumentThumbnail_Schema.INSTANCE.byteLength.escapedName}) FROM ${DocumentThumbnail_Schema.INSTANCE.escapedTableName} WHERE ${DocumentThumbnail_Schema.INSTANCE.byteLength.escapedName} > 0")

/**
 * Finds the row accessed longest ago among those accessed strictly before threshold and whose
 * byteLength is zero or more. Unlike the byte total, rows with byteLength 0 can be picked here.
 * With threshold T and rows touched at T-2h, T-1h and T, it picks the T-2h row; the row at exactly
 * T is excluded. Nothing is deleted, so an evicting caller must remove the returned id before
 * peeking again, or the same row comes back.
 */
fun Connection.peekWasteDocumentThumbnailCache(threshold: Date): Pair<Date, DocumentThumbnailTag>? {
    // The Date is converted to a java.sql.Timestamp with the same millisecond value so it can be
    // compared with the lastAccessedAt column.
    orma.selectFromDocumentThumbnail()
            .where(DocumentThumbnail_Schema.INSTANCE.byteLength, ">=", 0L)
            .lastAccessedAtLt(Timestamp(threshold.time))
            .orderByLastAccessedAtAsc()
            .getOrNull(0)?.let {
        // Returns the access time next to the tag because the tag carries no timestamp.
        return Pair(it.lastAccessedAt, it.toTag())
    }
    return null
}

// Snapshot

private fun OrmaDatabase.findDocumentSnapshotThumbnailBy(id: Long): DocumentSnapshotThumbnail? {
    // Snapshot lookup by primary key. Null when absent.
    return selectFromDocumentSnapshotThumbnail()
            .idEq(id)
            .valueOrNull()
}

/**
 * Same match as the plain document lookup, plus snapshotId as a fifth key.
 */
private fun OrmaDatabase.findDocumentSnapshotThumbnailBy(serverId: Long, remoteId: Long, pageIndex: Int, snapshotId: Long, size: ThumbnailSize): DocumentSnapshotThumbnail? {
    return selectFromDocumentSnapshotThumbnail()
            .serverIdEq(serverId)
            .remoteIdEq(remoteId)
            .pageIndexEq(pageIndex)
            .snapshotIdEq(snapshotId)
            .where(DocumentSnapshotThumbnail_Schema.INSTANCE.sizeType, "=", size.key)
            .valueOrNull()
}

/**
 * Snapshot tags have no generation field. Apart from that they copy the same columns as the plain
 * document tag.
 */
private fun DocumentSnapshotThumbnail.toTag(): DocumentSnapshotThumbnailTag {
    return DocumentSnapshotThumbnailTag(
            id = this.id,
            pageIndex = this.pageIndex,
            extension = this.fileExtension,
            size = ThumbnailSize.fromKeyString(this.sizeType),
            serverId = this.serverId,
            documentId = this.remoteId,
            snapshotId = this.snapshotId
    )
}

/**
 * Read-only and opens no transaction. Null when no row matches all five keys.
 */
fun Connection.findDocumentSnapshotThumbnailBy(serverId: Long, remoteId: Long, pageIndex: Int, snapshotId: Long, size: ThumbnailSize): DocumentSnapshotThumbnailTag? {
    return orma.findDocumentSnapshotThumbnailBy(serverId, remoteId, pageIndex, snapshotId, size)?.toTag()
}

/**
 * Same update-then-insert upsert as for plain document rows. There is no generation parameter, so
 * an update here changes only extension, byteLength and lastAccessedAt.
 */
fun Connection.createOrUpdateDocumentSnapshotThumbnail(
        serverId: Long,
        remoteId: Long,
        pageIndex: Int,
        snapshotId: Long,
        size: ThumbnailSize,
        extension: String,
        byteLength: Long
): DocumentSnapshotThumbnailTag {

    Connection.Transaction(orma).use { transaction ->
        try {
            // An affected-row count above zero means a row with all five keys exists.
            if (orma.updateDocumentSnapshotThumbnail()
                    .serverIdEq(serverId)
                    .remoteIdEq(remoteId)
                    .pageIndexEq(pageIndex)
                    .snapshotIdEq(snapshotId)
                    .where(DocumentSnapshotThumbnail_Schema.INSTANCE.sizeType, "=", size.key)
                    .fileExtension(extension)
                    .byteLength(byteLength)
                    .lastAccessedAt(Database.now())
                    .execute() > 0) {
                // Safe to assert non-null because the update in this same transaction just matched
                // the row.
                return orma.findDocumentSnapshotThumbnailBy(serverId, remoteId, pageIndex, snapshotId, size)!!.toTag()
            } else {
                val thumbnail = orma.createDocumentSnapshotThumbnail {
                    DocumentSnapshotThumbnail(serverId, remoteId, pageIndex, snapshotId, size.key, extension, byteLength)
                }
                return thumbnail.toTag()
            }
        } catch (e: Throwable) {
            // Marks the transaction failed, then rethrows so the caller still sees the error.
            transaction.notifyFailed()
            throw e
        }
    }
}

fun Connection.removeDocumentSnapshotThumbnailById(id: Long) {
    Connection.Transaction(orma).use { transaction ->
        try {
            val count = orma.deleteFromDocumentSnapshotThumbnail()
                    .idEq(id)
                    .execute()
            // A zero count means no snapshot row had this id.
            LoiLog.d("count=$count")
        } catch (e: Throwable) {
            transaction.notifyFailed()
            throw e
        }
    }
}

/**
 * Refreshes lastAccessedAt so this snapshot row sorts later in
 * peekWasteDocumentSnapshotThumbnailCache.
 */
fun Connection.updateDocumentSnapshotThumbnailLastAccessedTime(id: Long) {
    Connection.Transaction(orma).use { transaction ->
        try {
            val count = orma.updateDocumentSnapshotThumbnail()
                    .idEq(id)
                    .lastAccessedAt(Database.now())
                    .execute()
            LoiLog.d("count=$count")
        } catch (e: Throwable) {
            transaction.notifyFailed()
            throw e
        }
    }
}

/**
 * Counts only rows with positive byteLength, as the plain document total does.
 */
fun Connection.getDocumentSnapshotThumbnailCacheBytes(): Long =
        orma.connection.rawQueryForLong(
                "SELECT SUM(${DocumentSnapshotThumbnail_Schema.INSTANCE.byteLength.escapedName}) FROM ${DocumentSnapshotThumbnail_Schema.INSTANCE.escapedTableName} WHERE ${DocumentSnapshotThumbnail_Schema.INSTANCE.byteLength.escapedName} > 0")

/**
 * Same strict cutoff and oldest-first choice as the plain document version, applied to snapshot
 * rows.
 */
fun Connection.peekWasteDocumentSnapshotThumbnailCache(threshold: Date): Pair<Date, DocumentSnapshotThumbnailTag>? {
    orma.selectFromDocumentSnapshotThumbnail()
            .where(DocumentSnapshotThumbnail_Schema.INSTANCE.byteLength, ">=", 0L)
            .lastAccessedAtLt(Timestamp(threshold.time))
            .orderByLastAccessedAtAsc()
            .getOrNull(0)?.let {
        return Pair(it.lastAccessedAt, it.toTag())
    }
    return null
}

// Annotation

private fun OrmaDatabase.findDocumentAnnotationThumbnailById(id: Long): DocumentAnnotationThumbnail? {
    return selectFromDocumentAnnotationThumbnail()
            .idEq(id)
            .valueOrNull()
}

private fun OrmaDatabase.findDocumentAnnotationThumbnailBy(serverId: Long, remoteId: Long, pageIndex: Int, size: ThumbnailSize): DocumentAnnotationThumbnail? {
    return selectFromDocumentAnnotationThumbnail()
            .serverIdEq(serverId)
            .remoteIdEq(remoteId)
            .pageIndexEq(pageIndex)
            .where(DocumentAnnotationThumbnail_Schema.INSTANCE.sizeType, "=", size.key)
            .valueOrNull()
}

/**
 * Annotation rows produce the same DocumentThumbnailTag as plain document rows. The tag's id
 * refers to the annotation table, so it must go back to the annotation functions, not the plain
 * ones.
 */
private fun DocumentAnnotationThumbnail.toTag(): DocumentThumbnailTag {
    return DocumentThumbnailTag(
            id = this.id,
            pageIndex = this.pageIndex,
            extension = this.fileExtension,
            size = ThumbnailSize.fromKeyString(this.sizeType),
            serverId = this.serverId,
            documentId = this.remoteId,
            generation = this.generation
    )
}

/**
 * Null when no annotation row matches. No plain document row is consulted.
 */
fun Connection.findDocumentAnnotationThumbnailBy(serverId: Long, remoteId: Long, pageIndex: Int, size: ThumbnailSize): DocumentThumbnailTag? {
    return orma.findDocumentAnnotationThumbnailBy(serverId, remoteId, pageIndex, size)?.toTag()
}

/**
 * Same upsert as for plain document rows, including the generation column, but against the
 * annotation table.
 */
fun Connection.createOrUpdateDocumentAnnotationThumbnail(
        serverId: Long,
        remoteId: Long,
        pageIndex: Int,
        size: ThumbnailSize,
        extension: String,
        generation: Long,
        byteLength: Long
): DocumentThumbnailTag {

    Connection.Transaction(orma).use { transaction ->
        try {
            // If the affected-row count is above zero, a row with this key exists and is re-read.
            // Otherwise a new one is inserted.
            if (orma.updateDocumentAnnotationThumbnail()
                    .serverIdEq(serverId)
                    .remoteIdEq(remoteId)
                    .pageIndexEq(pageIndex)
                    .where(DocumentAnnotationThumbnail_Schema.INSTANCE.sizeType, "=", size.key)
                    .fileExtension(extension)
                    .generation(generation)
                    .byteLength(byteLength)
                    .lastAccessedAt(Database.now())
                    .execute() > 0) {
                // The update just matched, so the re-read inside the transaction finds the row.
                return orma.findDocumentAnnotationThumbnailBy(serverId, remoteId, pageIndex, size)!!.toTag()
            } else {
                val thumbnail = orma.createDocumentAnnotationThumbnail {
                    DocumentAnnotationThumbnail(serverId, remoteId, pageIndex, size.key, extension, generation, byteLength)
                }
                return thumbnail.toTag()
            }
        } catch (e: Throwable) {
            // Marks the transaction failed before the exception leaves this function.
            transaction.notifyFailed()
            throw e
        }
    }
}

fun Connection.removeDocumentAnnotationThumbnailById(id: Long) {
    Connection.Transaction(orma).use { transaction ->
        try {
            val count = orma.deleteFromDocumentAnnotationThumbnail()
                    .idEq(id)
                    .execute()
            // A zero count means no annotation row had this id.
            LoiLog.d("count=$count")
        } catch (e: Throwable) {
            transaction.notifyFailed()
            throw e
        }
    }
}

/**
 * Refreshes lastAccessedAt so the row moves later in the annotation eviction order.
 */
fun Connection.updateDocumentAnnotationThumbnailLastAccessTime(id: Long) {
    Connection.Transaction(orma).use { transaction ->
        try {
            val count = orma.updateDocumentAnnotationThumbnail()
                    .idEq(id)
                    .lastAccessedAt(Database.now())
                    .execute()
            LoiLog.d("count=$count")
        } catch (e: Throwable) {
            transaction.notifyFailed()
            throw e
        }
    }
}

/**
 * Sums annotation rows with byteLength above zero only.
 */
fun Connection.getDocumentAnnotationThumbnailCacheBytes(): Long =
        orma.connection.rawQueryForLong(
                "SELECT SUM(${DocumentAnnotationThumbnail_Schema.INSTANCE.byteLength.escapedName}) FROM ${DocumentAnnotationThumbnail_Schema.INSTANCE.escapedTableName} WHERE ${DocumentAnnotationThumbnail_Schema.INSTANCE.byteLength.escapedName} > 0")

/**
 * Same strict cutoff and oldest-first pick as the plain version. The comparison value is written
 * as an Int here, not a Long.
 */
fun Connection.peekWasteDocumentAnnotationThumbnailCache(threshold: Date): Pair<Date, DocumentThumbnailTag>? {
    orma.selectFromDocumentAnnotationThumbnail()
            .where(DocumentAnnotationThumbnail_Schema.INSTANCE.byteLength, ">=", 0)
            .lastAccessedAtLt(Timestamp(threshold.time))
            .orderByLastAccessedAtAsc()
            .getOrNull(0)?.let {
        return Pair(it.lastAccessedAt, it.toTag())
    }
    return null
}

// Annotation Snapshot

private fun OrmaDatabase.findDocumentAnnotationSnapshotThumbnailBy(id: Long): DocumentAnnotationSnapshotThumbnail? {
    // Primary-key lookup on the annotation snapshot table. Null when absent.
    return selectFromDocumentAnnotationSnapshotThumbnail()
            .idEq(id)
            .valueOrNull()
}

/**
 * Five-key match: server, document, page, snapshot and size key.
 */
private fun OrmaDatabase.findDocumentAnnotationSnapshotThumbnailBy(serverId: Long, remoteId: Long, pageIndex: Int, snapshotId: Long, size: ThumbnailSize): DocumentAnnotationSnapshotThumbnail? {
    return selectFromDocumentAnnotationSnapshotThumbnail()
            .serverIdEq(serverId)
            .remoteIdEq(remoteId)
            .pageIndexEq(pageIndex)
            .snapshotIdEq(snapshotId)
            .where(DocumentAnnotationSnapshotThumbnail_Schema.INSTANCE.sizeType, "=", size.key)
            .valueOrNull()
}

/**
 * Maps to the same DocumentSnapshotThumbnailTag as plain snapshot rows, with no generation. The id
 * refers to the annotation snapshot table.
 */
private fun DocumentAnnotationSnapshotThumbnail.toTag(): DocumentSnapshotThumbnailTag {
    return DocumentSnapshotThumbnailTag(
            id = this.id,
            pageIndex = this.pageIndex,
            extension = this.fileExtension,
            size = ThumbnailSize.fromKeyString(this.sizeType),
            serverId = this.serverId,
            documentId = this.remoteId,
            snapshotId = this.snapshotId
    )
}

/**
 * Read-only and opens no transaction. Null when no row matches.
 */
fun Connection.findDocumentAnnotationSnapshotThumbnailBy(serverId: Long, remoteId: Long, pageIndex: Int, snapshotId: Long, size: ThumbnailSize): DocumentSnapshotThumbnailTag? {
    return orma.findDocumentAnnotationSnapshotThumbnailBy(serverId, remoteId, pageIndex, snapshotId, size)?.toTag()
}

/**
 * Upsert with no generation. Updates change only extension, byteLength and lastAccessedAt.
 */
fun Connection.createOrUpdateDocumentAnnotationSnapshotThumbnail(
        serverId: Long,
        remoteId: Long,
        pageIndex: Int,
        snapshotId: Long,
        size: ThumbnailSize,
        extension: String,
        byteLength: Long
): DocumentSnapshotThumbnailTag {

    Connection.Transaction(orma).use { transaction ->
        try {
            // The affected-row count chooses between re-reading an existing row and inserting a
            // new one.
            if (orma.updateDocumentAnnotationSnapshotThumbnail()
                    .serverIdEq(serverId)
                    .remoteIdEq(remoteId)
                    .pageIndexEq(pageIndex)
                    .snapshotIdEq(snapshotId)
                    .where(DocumentAnnotationSnapshotThumbnail_Schema.INSTANCE.sizeType, "=", size.key)
                    .fileExtension(extension)
                    .byteLength(byteLength)
                    .lastAccessedAt(Database.now())
                    .execute() > 0) {
                // Non-null assertion is backed by the update that just matched in this
                // transaction.
                return orma.findDocumentAnnotationSnapshotThumbnailBy(serverId, remoteId, pageIndex, snapshotId, size)!!.toTag()
            } else {
                val thumbnail = orma.createDocumentAnnotationSnapshotThumbnail {
                    DocumentAnnotationSnapshotThumbnail(serverId, remoteId, pageIndex, snapshotId, size.key, extension, byteLength)
                }
                return thumbnail.toTag()
            }
        } catch (e: Throwable) {
            // Marks the transaction failed, then rethrows.
            transaction.notifyFailed()
            throw e
        }
    }
}

fun Connection.removeDocumentAnnotationSnapshotThumbnailById(id: Long) {
    Connection.Transaction(orma).use { transaction ->
        try {
            val count = orma.deleteFromDocumentAnnotationSnapshotThumbnail()
                    .idEq(id)
                    .execute()
            // A zero count means the id was not present.
            LoiLog.d("count=$count")
        } catch (e: Throwable) {
            transaction.notifyFailed()
            throw e
        }
    }
}

/**
 * Moves this row later in the order used by peekWasteDocumentAnnotationSnapshotThumbnailCache.
 */
fun Connection.updateDocumentAnnotationSnapshotThumbnailLastAccessTime(id: Long) {
    Connection.Transaction(orma).use { transaction ->
        try {
            val count = orma.updateDocumentAnnotationSnapshotThumbnail()
                    .idEq(id)
                    .lastAccessedAt(Database.now())
                    .execute()
            LoiLog.d("count=$count")
        } catch (e: Throwable) {
            transaction.notifyFailed()
            throw e
        }
    }
}

/**
 * Positive byteLength rows only, as for the other three tables.
 */
fun Connection.getDocumentAnnotationSnapshotThumbnailCacheBytes(): Long =
        orma.connection.rawQueryForLong(
                "SELECT SUM(${DocumentAnnotationSnapshotThumbnail_Schema.INSTANCE.byteLength.escapedName}) FROM ${DocumentAnnotationSnapshotThumbnail_Schema.INSTANCE.escapedTableName} WHERE ${DocumentAnnotationSnapshotThumbnail_Schema.INSTANCE.byteLength.escapedName} > 0")

/**
 * Oldest row accessed strictly before threshold with byteLength zero or more. Null when none
 * qualifies.
 */
fun Connection.peekWasteDocumentAnnotationSnapshotThumbnailCache(threshold: Date): Pair<Date, DocumentSnapshotThumbnailTag>? {
    orma.selectFromDocumentAnnotationSnapshotThumbnail()
            .where(DocumentAnnotationSnapshotThumbnail_Schema.INSTANCE.byteLength, ">=", 0)
            .lastAccessedAtLt(Timestamp(threshold.time))
            .orderByLastAccessedAtAsc()
            .getOrNull(0)?.let {
        return Pair(it.lastAccessedAt, it.toTag())
    }
    return null
}
