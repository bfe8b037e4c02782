// Stands in for Orma's migration.AbstractMigrationEngine (com.github.gfx.android.orma), which no registry serves.
package com.github.gfx.android.orma.migration;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Brings a database's tables to the given schemas. OrmaConnection calls start once, inside one
 * transaction, the first time it opens the database.
 */
public abstract class AbstractMigrationEngine {
    private final TraceListener traceListener;

    public AbstractMigrationEngine(TraceListener traceListener) {
        this.traceListener = traceListener;
    }

    public abstract String getTag();

    public abstract void start(SQLiteDatabase db, List<MigrationSchema> schemas);

    protected void trace(String format, Object... args) {
        traceListener.onTrace(getTag(), String.format(format, args));
    }
}
