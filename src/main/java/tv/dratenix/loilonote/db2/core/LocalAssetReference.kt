/*
 * Records a link between a local asset and a local note, together with three status flags and the
 * creation time. Orma rebuilds each row through the primary constructor using the @Setter names.
 * Because every field is a val, changing a flag needs a new instance or a database update.
 */
package tv.dratenix.loilonote.db2.core

import com.github.gfx.android.orma.annotation.Column
import com.github.gfx.android.orma.annotation.PrimaryKey
import com.github.gfx.android.orma.annotation.Setter
import com.github.gfx.android.orma.annotation.Table

import java.sql.Timestamp

import tv.dratenix.loilonote.db2.Database

@Table
class LocalAssetReference(
        @PrimaryKey(autoincrement = true)
        @Setter("id") val id: Long,
        @Column(indexed = true)
        @Setter("localAssetId") val localAssetId: Long,
        @Column(indexed = true)
        @Setter("localNoteId") val localNoteId: Long,
        @Column
        @Setter("isSaveExperienced") val isSaveExperienced: Boolean,
        @Column
        @Setter("isUploading") val isUploading: Boolean,
        @Column
        @Setter("isCompleted") val isCompleted: Boolean,
        @Column
        @Setter("createdAt") val createdAt: Timestamp
) {
    /**
     * Unlike the thumbnail rows, this table has no lastAccessedAt and no default values. Callers
     * must pass all three flags, while id is 0 for the autoincrement key and createdAt comes from
     * Database.now().
     */
    constructor(
            localAssetId: Long,
            localNoteId: Long,
            isSaveExperienced: Boolean,
            isUploading: Boolean,
            isCompleted: Boolean
    ) : this (
            0,
            localAssetId,
            localNoteId,
            isSaveExperienced,
            isUploading,
            isCompleted,
            Database.now()
    )
}
