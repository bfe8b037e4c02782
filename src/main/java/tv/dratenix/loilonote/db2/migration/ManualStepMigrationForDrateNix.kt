package tv.dratenix.loilonote.db2.migration

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.util.SparseArray

import com.github.gfx.android.orma.migration.AbstractMigrationEngine
import com.github.gfx.android.orma.migration.MigrationSchema
import com.github.gfx.android.orma.migration.TraceListener

/**
 * Runs the hand-written steps above the version recorded in the database, up to version, in
 * ascending order, and records each one. A database that has none of the tables yet starts at
 * version; one that has tables but no record is at version 1, the first.
 */
class ManualStepMigrationForDrateNix(val context: Context,
                                     val version: Int,
                                     val steps: SparseArray<Step>,
                                     traceListener: TraceListener) : AbstractMigrationEngine(traceListener) {
    abstract class Step {
        abstract fun change(helper: Helper)
    }

    inner class Helper(val db: SQLiteDatabase, val version: Int) {
        fun execSQL(sql: String) {
            trace("version %d: %s", version, sql)
            db.execSQL(sql)
        }
    }

    override fun getTag(): String {
        return ManualStepMigrationForDrateNix::class.java.simpleName
    }

    override fun start(db: SQLiteDatabase, schemas: List<MigrationSchema>) {
        // The record table is created before it is read, so a first run reads version 0 instead of
        // failing on a missing table.
        db.execSQL("CREATE TABLE IF NOT EXISTS `$TABLE` (`version` INTEGER NOT NULL, `createdAt` TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP)")
        var dbVersion = recordedVersion(db)
        // 0 means nothing is recorded yet, because IFNULL turns MAX over an empty table into 0.
        if (dbVersion == 0) {
            val names = schemas.map { it.tableName }
            // One placeholder per schema table, bound to names. For example, three tables give IN
            // (?, ?, ?).
            val existing = DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM `sqlite_master` WHERE `type` = 'table' AND `name` IN (${names.joinToString { "?" }})", names.toTypedArray())
            // A new database gets the full current schema, so no step runs on it. Tables without a
            // record count as version 1, so every step above 1 runs.
            dbVersion = if (existing > 0) 1 else version
        }
        // SparseArray keeps its keys in ascending order, so steps run oldest first.
        for (i in 0 until steps.size()) {
            val stepVersion = steps.keyAt(i)
            // Example: with 3 recorded and version 5, steps 4 and 5 run. Step 3 and any step above
            // 5 are skipped.
            if (stepVersion in (dbVersion + 1)..version) {
                steps.valueAt(i).change(Helper(db, stepVersion))
                record(db, stepVersion)
            }
        }
        // The target is recorded even when no step carries its number, so the next start runs none
        // of the steps up to it.
        if (recordedVersion(db) < version) {
            record(db, version)
        }
    }

    private fun recordedVersion(db: SQLiteDatabase): Int =
            DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(`version`), 0) FROM `$TABLE`", null).toInt()

    private fun record(db: SQLiteDatabase, version: Int) {
        trace("recorded version %d", version)
        db.execSQL("INSERT INTO `$TABLE` (`version`) VALUES (?)", arrayOf(version))
    }

    companion object {
        private const val TABLE = "manual_step_migrations"
    }
}
