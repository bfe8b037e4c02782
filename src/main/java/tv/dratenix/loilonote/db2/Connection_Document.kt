/*
 * Extension functions on Connection that look up, store and remove document rows and return them
 * as DocumentTag values. Rows are found either by local id or by the pair of server id and remote
 * id. Writes run inside transaction blocks, and createOrUpdateDocument tries an update before it
 * falls back to an insert. documentCacheBytes and peekWasteDocumentCache read the byteLength and
 * lastAccessedAt columns that the writers keep current.
 */
package tv.dratenix.loilonote.db2

import java.sql.Timestamp
import java.util.Date
import tv.dratenix.loilonote.db2.core.Document
import tv.dratenix.loilonote.db2.core.Document_Schema
import tv.dratenix.loilonote.db2.core.OrmaDatabase
import tv.dratenix.loilonote.model.DocumentTag
import tv.dratenix.support.LoiLog

fun Connection.findDocumentById(id: Long): DocumentTag? {
    return findDocumentById(orma, id)?.toTag()
}

fun Connection.findDocumentBy(serverId: Long, remoteId: Long): DocumentTag? {
    return findDocumentBy(orma, serverId, remoteId)?.toTag()
}

fun Connection.createOrUpdateDocument(serverId: Long, remoteId: Long, extension: String, byteLength: Long): DocumentTag {
    return transaction {
        // Matches on serverId and remoteId and also stamps lastAccessedAt. A result of 0 means no
        // row exists yet, so the else branch inserts one.
        val updated = orma.updateDocument()
            .serverIdEq(serverId)
            .remoteIdEq(remoteId)
            .fileExtension(extension)
            .byteLength(byteLength)
            .lastAccessedAt(Database.now())
            .execute()

        val document: Document
        if (updated > 0) {
            // The update above matched inside this same transaction, so the row is expected to be
            // found again here.
            document = findDocumentBy(orma, serverId, remoteId)!!
        } else {
            document = orma.createDocument {
                Document(serverId, remoteId, extension, byteLength)
            }
        }

        return@transaction document.toTag()
    }
}

fun Connection.removeDocumentById(id: Long) {
    transaction {
        val count = orma.deleteFromDocument()
            .idEq(id)
            .execute()
        LoiLog.d("count=$count")
    }
}

fun Connection.updateDocumentLastAccessTime(id: Long) {
    transaction {
        val count = orma.updateDocument()
            .idEq(id)
            .lastAccessedAt(Database.now())
            .execute()
        LoiLog.d("count=$count")
    }
}

/**
 * Rows with a byteLength of 0 or below are left out of the sum.
 */
val Connection.documentCacheBytes: Long
    get() = orma.connection.rawQueryForLong("SELECT SUM(${Document_Schema.INSTANCE.byteLength.escapedName}) FROM ${Document_Schema.INSTANCE.escapedTableName} WHERE ${Document_Schema.INSTANCE.byteLength.escapedName} > 0")

// Oldest-accessed document last used before the threshold, or null if there is none.
fun Connection.peekWasteDocumentCache(threshold: Date): Pair<Date, DocumentTag>? {
    // Uses >= 0, so zero-length rows are candidates here even though documentCacheBytes skips
    // them.
    val selector = orma.selectFromDocument()
        .where(Document_Schema.INSTANCE.byteLength, ">=", 0L)
        .lastAccessedAtLt(Timestamp(threshold.time))
        .orderByLastAccessedAtAsc()

    // Ascending order puts the least recently accessed row first, so index 0 is the oldest match.
    return selector.getOrNull(0)?.let {
        Pair(it.lastAccessedAt, it.toTag())
    }
}

private fun findDocumentById(orma: OrmaDatabase, id: Long): Document? {
    return orma.selectFromDocument()
        .idEq(id)
        .valueOrNull()
}

private fun findDocumentBy(orma: OrmaDatabase, serverId: Long, remoteId: Long): Document? {
    return orma.selectFromDocument()
        .serverIdEq(serverId)
        .remoteIdEq(remoteId)
        .valueOrNull()
}

private fun Document.toTag(): DocumentTag {
    return DocumentTag(id, serverId, remoteId, fileExtension)
}
