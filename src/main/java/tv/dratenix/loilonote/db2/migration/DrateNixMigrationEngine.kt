/*
 * Runs database migrations in two phases on the same SQLiteDatabase: manual version-keyed steps
 * first, then a schema-diff migration checked against OrmaDatabase.SCHEMA_HASH. The nested Builder
 * collects the manual version, the registered steps and the trace setting, and build() wires both
 * migrations to one shared TraceListener.
 */
package tv.dratenix.loilonote.db2.migration

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.SparseArray

import com.github.gfx.android.orma.migration.AbstractMigrationEngine
import com.github.gfx.android.orma.migration.MigrationSchema
import com.github.gfx.android.orma.migration.SchemaDiffMigration
import com.github.gfx.android.orma.migration.TraceListener

import tv.dratenix.loilonote.db2.core.OrmaDatabase

class DrateNixMigrationEngine(val manualStepMigration: ManualStepMigrationForDrateNix,
                           val schemaDiffMigration: SchemaDiffMigration,
                           traceListener: TraceListener) : AbstractMigrationEngine(traceListener) {
    class Builder(val context: Context) {
        private var manualStepMigrationVersion: Int = 0
        private var traceListener: TraceListener = TraceListener.EMPTY
        /**
         * Steps keyed by version. SparseArray.append is optimized for ascending keys, and a
         * repeated version replaces the earlier step.
         */
        private val steps = SparseArray<ManualStepMigrationForDrateNix.Step>()

        fun versionForManualStepMigration(version: Int): Builder {
            manualStepMigrationVersion = version
            return this
        }

        fun trace(trace: Boolean): Builder {
            // The last call wins, so trace(false) switches back to the silent EMPTY listener.
            traceListener = if (trace) TraceListener.LOGCAT else TraceListener.EMPTY
            return this
        }

        fun step(version: Int, step: ManualStepMigrationForDrateNix.Step): Builder {
            steps.append(version, step)
            return this
        }

        fun build(): DrateNixMigrationEngine {
            // 0 means no version was set; fall back to the default
            if (manualStepMigrationVersion == 0) {
                // For example, building without calling versionForManualStepMigration, or after
                // passing 0, yields version 60.
                manualStepMigrationVersion = 60
            }
            val manualStepMigration = ManualStepMigrationForDrateNix(context, manualStepMigrationVersion, steps, traceListener)
            val schemaDiffMigration = SchemaDiffMigration(context, OrmaDatabase.SCHEMA_HASH, traceListener)
            return DrateNixMigrationEngine(manualStepMigration, schemaDiffMigration, traceListener)

        }
    }

    fun builder(context: Context): Builder {
        return Builder(context)
    }

    override fun getTag(): String {
        return DrateNixMigrationEngine::class.java.simpleName
    }

    /**
     * Manual steps run first, so the schema diff compares against the schema after the
     * hand-written changes.
     */
    override fun start(db: SQLiteDatabase, schemas: List<MigrationSchema>) {
        manualStepMigration.start(db, schemas)
        schemaDiffMigration.start(db, schemas)
    }
}
