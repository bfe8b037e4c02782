/*
 * Maps one row of the Orma `Server` table, with an autoincrement id, an indexed uri and a creation
 * timestamp, each exposed to Orma through a named setter.
 */
package tv.dratenix.loilonote.db2.core

import com.github.gfx.android.orma.annotation.Column
import com.github.gfx.android.orma.annotation.PrimaryKey
import com.github.gfx.android.orma.annotation.Setter
import com.github.gfx.android.orma.annotation.Table

import java.sql.Timestamp

import tv.dratenix.loilonote.db2.Database

@Table
class Server(@PrimaryKey(autoincrement = true) @Setter("id") val id: Long, @Column(indexed = true) @Setter("uri") val uri: String, @Column @Setter("createdAt") val createdAt: Timestamp) {
    /**
     * Builds a new row from just a uri, with id 0 and createdAt taken from Database.now().
     */
    constructor(uri: String) :
            this(0, uri, Database.now())
}
