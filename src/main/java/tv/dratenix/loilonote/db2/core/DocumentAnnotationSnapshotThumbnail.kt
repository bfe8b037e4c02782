/*
 * Orma table row for a thumbnail of one page of a document, tied to a snapshot. It is keyed by
 * server, remote id, page index and snapshot id, all of them indexed, and stores a size type
 * string, file extension, byte length and timestamps.
 */
package tv.dratenix.loilonote.db2.core

import com.github.gfx.android.orma.annotation.Column
import com.github.gfx.android.orma.annotation.PrimaryKey
import com.github.gfx.android.orma.annotation.Setter
import com.github.gfx.android.orma.annotation.Table

import java.sql.Timestamp

import tv.dratenix.loilonote.db2.Database

@Table
class DocumentAnnotationSnapshotThumbnail(
    @PrimaryKey(autoincrement = true) @Setter("id") val id: Long,
    @Column(indexed = true) @Setter("serverId") val serverId: Long,
    @Column(indexed = true) @Setter("remoteId") val remoteId: Long,
    @Column(indexed = true) @Setter("pageIndex") val pageIndex: Int,
    @Column(indexed = true) @Setter("snapshotId") val snapshotId: Long,
    @Column @Setter("sizeType") val sizeType: String,
    @Column @Setter("fileExtension") val fileExtension: String,
    @Column @Setter("byteLength") val byteLength: Long,
    @Column @Setter("createdAt") val createdAt: Timestamp,
    @Column(indexed = true) @Setter("lastAccessedAt") val lastAccessedAt: Timestamp
) {
    /**
     * Fills in id 0 for the autoincrement key and stamps createdAt and lastAccessedAt with
     * Database.now(). byteLength defaults to -1L.
     */
    constructor(serverId: Long, remoteId: Long, pageIndex: Int, snapshotId: Long,
                sizeType: String, fileExtension: String, byteLength: Long = -1L)
            : this(0L, serverId, remoteId, pageIndex, snapshotId, sizeType, fileExtension,
        byteLength, Database.now(), Database.now())
}
