/*
 * Orma table row mapping a string key, indexed, to a file path, with its byte length and creation
 * and last-access timestamps.
 */
package tv.dratenix.loilonote.db2.core

import com.github.gfx.android.orma.annotation.Column
import com.github.gfx.android.orma.annotation.PrimaryKey
import com.github.gfx.android.orma.annotation.Setter
import com.github.gfx.android.orma.annotation.Table

import java.sql.Timestamp

import tv.dratenix.loilonote.db2.Database

@Table
class CacheFile(
    @PrimaryKey(autoincrement = true) @Setter("id") val id: Long,
    @Column(indexed = true) @Setter("key") val key: String,
    @Column @Setter("path") val path: String,
    @Column @Setter("byteLength") val byteLength: Long,
    @Column @Setter("createdAt") val createdAt: Timestamp,
    @Column(indexed = true) @Setter("lastAccessedAt") val lastAccessedAt: Timestamp
) {
    /**
     * Uses id 0 for the autoincrement key and Database.now() for both timestamps. byteLength
     * defaults to -1L.
     */
    constructor(key: String, path: String, byteLength: Long = -1L)
            : this(0L, key, path, byteLength, Database.now(), Database.now())
}
