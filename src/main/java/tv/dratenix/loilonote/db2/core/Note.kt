/*
 * Stores one note row with its server, remote, user and course ids, its title and list order, and
 * the edit, upload and sync flags with their timestamps. Orma reads rows back through the primary
 * constructor, matching columns by @Setter name. The two secondary constructors create new rows in
 * two starting states: one with all state cleared, the other as a freshly edited note that already
 * requests upload. Both leave id at 0 for the autoincrement key, version at 0, byteLength at -1,
 * and conflicted, deleting and missing all false.
 */
package tv.dratenix.loilonote.db2.core

import com.github.gfx.android.orma.annotation.Column
import com.github.gfx.android.orma.annotation.PrimaryKey
import com.github.gfx.android.orma.annotation.Setter
import com.github.gfx.android.orma.annotation.Table

import java.sql.Timestamp

import tv.dratenix.loilonote.db2.Database

@Table
class Note(
        @PrimaryKey(autoincrement = true)
        @Setter("id") val id: Long,
        @Column(indexed = true)
        @Setter("serverId") val serverId: Long,
        @Column(indexed = true)
        @Setter("remoteId") val remoteId: Long,
        @Column(indexed = true)
        @Setter("userId") val userId: Long,
        @Column(indexed = true)
        @Setter("courseId") val courseId: Long,
        @Column
        @Setter("title") val title: String,
        @Column(indexed = true)
        @Setter("listOrder") val listOrder: Long,
        @Column
        @Setter("version") val version: Long,
        @Column
        @Setter("edited") val edited: Boolean,
        @Column
        @Setter("editAt") val editAt: Timestamp,
        @Column
        @Setter("uploadRequested") val uploadRequested: Boolean,
        @Column
        @Setter("uploadRequestAt") val uploadRequestAt: Timestamp,
        @Column(indexed = true)
        @Setter("uploadTriggerAt") val uploadTriggerAt: Timestamp,
        @Column
        @Setter("uploadingAt") val uploadingAt: Timestamp,
        @Column
        @Setter("conflicted") val conflicted: Boolean,
        @Column
        @Setter("deleting") val deleting: Boolean,
        @Column
        @Setter("missing") val missing: Boolean,
        @Column
        @Setter("byteLength") val byteLength: Long,
        @Column
        @Setter("createdAt") val createdAt: Timestamp,
        @Column
        @Setter("lastAccessedAt") val lastAccessedAt: Timestamp
) {
    /**
     * Starts the note with edited and uploadRequested false and with editAt, uploadRequestAt,
     * uploadTriggerAt and uploadingAt all at Timestamp(0), the epoch. Only createdAt and
     * lastAccessedAt get the current time, and they come from two separate Database.now() calls,
     * so they can differ by a tick.
     */
    constructor(
            serverId: Long,
            remoteId: Long,
            userId: Long,
            courseId: Long,
            title: String,
            listOrder: Long
    ) : this (
            0,
            serverId,
            remoteId,
            userId,
            courseId,
            title,
            listOrder,
            0,
            false,
            Timestamp(0),
            false,
            Timestamp(0),
            Timestamp(0),
            Timestamp(0),
            false,
            false,
            false,
            -1,
            Database.now(),
            Database.now()
    )

    /**
     * Uses the single caller-supplied now for editAt, uploadRequestAt, uploadTriggerAt, createdAt
     * and lastAccessedAt, so all five match exactly. It also sets edited and uploadRequested to
     * true, while uploadingAt stays at Timestamp(0).
     */
    constructor(
            serverId: Long,
            remoteId: Long,
            userId: Long,
            courseId: Long,
            title: String,
            listOrder: Long,
            now: Timestamp
    ) : this (
            0,
            serverId,
            remoteId,
            userId,
            courseId,
            title,
            listOrder,
            0,
            true,
            now,
            true,
            now,
            now,
            Timestamp(0),
            false,
            false,
            false,
            -1,
            now,
            now
    )
}
