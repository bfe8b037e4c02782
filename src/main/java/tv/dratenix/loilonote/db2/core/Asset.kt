/*
 * Orma table row for an asset: its server, an optional string remote id, file extension,
 * description, cache flag, byte length and creation and last-access timestamps. serverId, remoteId
 * and lastAccessedAt are indexed columns.
 */
package tv.dratenix.loilonote.db2.core

import android.support.annotation.Nullable

import com.github.gfx.android.orma.annotation.Column
import com.github.gfx.android.orma.annotation.PrimaryKey
import com.github.gfx.android.orma.annotation.Setter
import com.github.gfx.android.orma.annotation.Table

import java.sql.Timestamp

import tv.dratenix.loilonote.db2.Database

@Table
class Asset(
    @PrimaryKey(autoincrement = true) @Setter("id") val id: Long,
    @Column(indexed = true) @Setter("serverId") val serverId: Long,
    @Column(indexed = true) @field:Nullable @Setter("remoteId") val remoteId: String?,
    @Column @Setter("fileExtension") val fileExtension: String,
    @Column @Setter("description") val description: String,
    @Column @Setter("cache") val cache: Boolean,
    @Column @Setter("byteLength") val byteLength: Long,
    @Column @Setter("createdAt") val createdAt: Timestamp,
    @Column(indexed = true) @Setter("lastAccessedAt") val lastAccessedAt: Timestamp
) {
    /**
     * Passes 0 for the autoincrement id and stamps both timestamps with Database.now(). byteLength
     * is -1 when not given.
     */
    constructor(serverId: Long, remoteId: String?, fileExtension: String, description: String, cache: Boolean, byteLength: Long = -1)
            : this(0L, serverId, remoteId, fileExtension, description, cache, byteLength, Database.now(), Database.now())
}
