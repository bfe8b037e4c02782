/*
 * Describes the stored row for a document page thumbnail, found by server id, remote id, page
 * index and size type, and tagged with a generation number where the snapshot table uses a
 * snapshot id. All fields are immutable vals that Orma fills through the primary constructor by
 * their @Setter names. New rows come from the secondary constructor.
 */
package tv.dratenix.loilonote.db2.core

import com.github.gfx.android.orma.annotation.Column
import com.github.gfx.android.orma.annotation.PrimaryKey
import com.github.gfx.android.orma.annotation.Setter
import com.github.gfx.android.orma.annotation.Table

import java.sql.Timestamp

import tv.dratenix.loilonote.db2.Database

@Table
class DocumentThumbnail(
        @PrimaryKey(autoincrement = true)
        @Setter("id") val id: Long,
        @Column(indexed = true)
        @Setter("serverId") val serverId: Long,
        @Column(indexed = true)
        @Setter("remoteId") val remoteId: Long,
        @Column(indexed = true)
        @Setter("pageIndex") val pageIndex: Int,
        @Column
        @Setter("sizeType") val sizeType: String,
        @Column
        @Setter("fileExtension") val fileExtension: String,
        @Column
        @Setter("generation") val generation: Long,
        @Column
        @Setter("byteLength") val byteLength: Long,
        @Column
        @Setter("createdAt") val createdAt: Timestamp,
        @Column(indexed = true)
        @Setter("lastAccessedAt") val lastAccessedAt: Timestamp
) {
    /**
     * Takes generation from the caller but no timestamps. The id starts at 0 for the autoincrement
     * key, byteLength is -1 when omitted, and createdAt and lastAccessedAt come from two separate
     * Database.now() calls, so they may not match exactly.
     */
    constructor(
            serverId: Long,
            remoteId: Long,
            pageIndex: Int,
            sizeType: String,
            fileExtension: String,
            generation: Long,
            byteLength: Long = -1

    ) : this (
            0,
            serverId,
            remoteId,
            pageIndex,
            sizeType,
            fileExtension,
            generation,
            byteLength,
            Database.now(),
            Database.now()
    )
}
