/*
 * Orma table row for a document file held for a server. Unlike Asset, its remoteId is a non-null
 * Long. It also stores a file extension, byte length and creation and last-access timestamps, with
 * serverId, remoteId and lastAccessedAt indexed.
 */
package tv.dratenix.loilonote.db2.core

import com.github.gfx.android.orma.annotation.Column
import com.github.gfx.android.orma.annotation.PrimaryKey
import com.github.gfx.android.orma.annotation.Setter
import com.github.gfx.android.orma.annotation.Table

import java.sql.Timestamp

import tv.dratenix.loilonote.db2.Database

@Table
class Document(
    @PrimaryKey(autoincrement = true) @Setter("id") val id: Long,
    @Column(indexed = true) @Setter("serverId") val serverId: Long,
    @Column(indexed = true) @Setter("remoteId") val remoteId: Long,
    @Column @Setter("fileExtension") val fileExtension: String,
    @Column @Setter("byteLength") val byteLength: Long,
    @Column @Setter("createdAt") val createdAt: Timestamp,
    @Column(indexed = true) @Setter("lastAccessedAt") val lastAccessedAt: Timestamp
) {
    /**
     * Fills in id 0 for the autoincrement key and both timestamps from Database.now(). byteLength
     * is -1L unless given.
     */
    constructor(serverId: Long, remoteId: Long, fileExtension: String, byteLength: Long = -1L)
            : this(0L, serverId, remoteId, fileExtension, byteLength, Database.now(), Database.now())
}
