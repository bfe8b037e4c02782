/*
 * Holds the stored metadata for a thumbnail of one page of a local asset. Rows are found by
 * localAssetId, page index and size type rather than by server and remote ids. All columns are
 * vals, so Orma reads them back through the primary constructor via their @Setter names.
 */
package tv.dratenix.loilonote.db2.core

import com.github.gfx.android.orma.annotation.Column
import com.github.gfx.android.orma.annotation.PrimaryKey
import com.github.gfx.android.orma.annotation.Setter
import com.github.gfx.android.orma.annotation.Table

import java.sql.Timestamp

import tv.dratenix.loilonote.db2.Database

@Table
class LocalAssetThumbnail(
        @PrimaryKey(autoincrement = true)
        @Setter("id") val id: Long,
        @Column(indexed = true)
        @Setter("localAssetId") val localAssetId: Long,
        @Column(indexed = true)
        @Setter("pageIndex") val pageIndex: Int,
        @Column
        @Setter("sizeType") val sizeType: String,
        @Column
        @Setter("fileExtension") val fileExtension: String,
        @Column
        @Setter("byteLength") val byteLength: Long,
        @Column
        @Setter("createdAt") val createdAt: Timestamp,
        @Column(indexed = true)
        @Setter("lastAccessedAt") val lastAccessedAt: Timestamp
) {
    /**
     * Sets id to 0 for the autoincrement key and byteLength to -1 unless given. It fills both
     * timestamps from separate Database.now() calls, so createdAt and lastAccessedAt may differ
     * slightly.
     */
    constructor(
            localAssetId: Long,
            pageIndex: Int,
            sizeType: String,
            fileExtension: String,
            byteLength: Long = -1

    ) : this (
            0,
            localAssetId,
            pageIndex,
            sizeType,
            fileExtension,
            byteLength,
            Database.now(),
            Database.now()
    )
}
