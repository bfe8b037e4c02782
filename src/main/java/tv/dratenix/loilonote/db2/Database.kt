/*
 * Holds the process-wide OrmaDatabase, which initialize builds with a manual-step migration engine
 * up to VERSION_2. migrate does nothing and open throws if initialize has not run first.
 */
package tv.dratenix.loilonote.db2

import android.content.Context
import com.github.gfx.android.orma.AccessThreadConstraint
import java.sql.Timestamp
import tv.dratenix.loilonote.db2.core.OrmaDatabase
import tv.dratenix.loilonote.db2.migration.DrateNixMigrationEngine
import tv.dratenix.loilonote.db2.migration.MigrationStepVersion2

object Database {

    enum class DatabaseVersion(val value: Int) {
        VERSION_1(1),
        VERSION_2(2);
    }

    /**
     * The target version for manual-step migration; VERSION_2 is the only step registered in
     * initialize.
     */
    private val CURRENT_VERSION = DatabaseVersion.VERSION_2.value

    private var orma: OrmaDatabase? = null

    fun now(): Timestamp {
        return Timestamp(System.currentTimeMillis())
    }

    fun initialize(context: Context) {
        val migrationEngine: DrateNixMigrationEngine = DrateNixMigrationEngine.Builder(context)
                .versionForManualStepMigration(CURRENT_VERSION)
                .step(DatabaseVersion.VERSION_2.value, MigrationStepVersion2())
                .trace(false)
                .build()
        orma = OrmaDatabase.builder(context)
                .migrationEngine(migrationEngine)
                .writeOnMainThread(AccessThreadConstraint.WARNING)
                .readOnMainThread(AccessThreadConstraint.WARNING)
                .trace(false)
                .build()
    }

    fun migrate() {
        orma?.migrate()
    }

    fun open(): Connection {
        return Connection(orma!!)
    }

    /**
     * Id 0 marks an object with no valid id; isValidObjectId accepts any other value, negatives
     * included.
     */
    const val INVALID_OBJECT_ID = 0L

    fun isValidObjectId(id: Long): Boolean {
        return id != INVALID_OBJECT_ID
    }
}
