/*
 * Stores cache-file records in the database and, through a Connection, updates or inserts,
 * deletes, totals and picks eviction candidates among them. Writes open their own
 * Connection.Transaction and mark it failed on any exception, so a failed write rolls back, while
 * reads query orma directly. peekWasteCacheFile returns the least recently accessed entry older
 * than a threshold, and its tag's key is the id that removeCacheFileById accepts.
 */
package tv.dratenix.loilonote.db2

import com.github.gfx.android.orma.ModelFactory
import java.sql.Timestamp
import java.util.Date
import tv.dratenix.loilonote.db2.core.CacheFile
import tv.dratenix.loilonote.db2.core.CacheFile_Schema
import tv.dratenix.loilonote.db2.core.OrmaDatabase
import tv.dratenix.loilonote.model.CacheFileTag
import tv.dratenix.support.LoiLog

private fun OrmaDatabase.findCacheFileById(id: String): CacheFile? = this
    .selectFromCacheFile()
    .keyEq(id)
    .valueOrNull()

fun CacheFile.toTag() = CacheFileTag(key, path)

/**
 * Rows with a byteLength of zero or below are left out of the sum.
 */
fun Connection.getCacheFileBytes(): Long = this.orma.connection.let { con ->
    return con.rawQueryForLong(
        "SELECT SUM(${CacheFile_Schema.INSTANCE.byteLength.escapedName}) " +
        "FROM ${CacheFile_Schema.INSTANCE.escapedTableName} " +
        "WHERE ${CacheFile_Schema.INSTANCE.byteLength.escapedName} > 0")
}

fun Connection.createOrUpdateCacheFile(id: String, path: String, byteLength: Long): CacheFileTag = Connection
    .Transaction(this.orma).use {
        try {
            // Updates first: if any row matched the id, it is re-read to build the tag, otherwise
            // a new row is inserted. Only the update path sets lastAccessedAt explicitly.
            when (0 < this.orma
                .updateCacheFile()
                .keyEq(id)
                .path(path)
                .byteLength(byteLength)
                .lastAccessedAt(Database.now())
                .execute()) {
                true -> this.orma.findCacheFileById(id)!!.toTag()
                else -> this.orma.createCacheFile(ModelFactory { CacheFile(id, path, byteLength) }).toTag()
            }
        } catch (e: Throwable) {
            it.notifyFailed()
            throw e
        }
    }

fun Connection.removeCacheFileById(id: String) {
    Connection.Transaction(this.orma).use {
        try {
            val remCount = this.orma
                .deleteFromCacheFile()
                .keyEq(id)
                .execute()
            // A count of zero deleted rows is only logged, so an unknown id does not throw.
            LoiLog.d("count=${remCount}")
        } catch (e: Throwable) {
            it.notifyFailed()
            throw e
        }
    }
}

// Least recently accessed cache file last accessed before the threshold, if any.
fun Connection.peekWasteCacheFile(threshold: Date): Pair<Date, CacheFileTag>? = this.orma
    .selectFromCacheFile()
    .where(CacheFile_Schema.INSTANCE.byteLength, ">=", 0L)
    .lastAccessedAtLt(Timestamp(threshold.time))
    .orderByLastAccessedAtAsc()
    .getOrNull(0)
    ?.let { Pair(it.lastAccessedAt, it.toTag()) }
