// Stands in for Orma's OrmaDatabaseBuilderBase (com.github.gfx.android.orma), which no registry serves.
package com.github.gfx.android.orma;

import android.content.Context;

import com.github.gfx.android.orma.migration.AbstractMigrationEngine;
import com.github.gfx.android.orma.migration.SchemaDiffMigration;
import com.github.gfx.android.orma.migration.TraceListener;

/** The settings of a database: file, migration, main-thread checks and tracing. */
public abstract class OrmaDatabaseBuilderBase<T extends OrmaDatabaseBuilderBase<T>> {
    final Context context;

    String name;

    AbstractMigrationEngine migrationEngine;

    AccessThreadConstraint readOnMainThread;

    AccessThreadConstraint writeOnMainThread;

    boolean trace;

    public OrmaDatabaseBuilderBase(Context context) {
        this.context = context;
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T migrationEngine(AbstractMigrationEngine migrationEngine) {
        this.migrationEngine = migrationEngine;
        return self();
    }

    public T readOnMainThread(AccessThreadConstraint constraint) {
        this.readOnMainThread = constraint;
        return self();
    }

    public T writeOnMainThread(AccessThreadConstraint constraint) {
        this.writeOnMainThread = constraint;
        return self();
    }

    /** Logs every statement when true. */
    public T trace(boolean trace) {
        this.trace = trace;
        return self();
    }

    protected abstract String getSchemaHash();

    /** The database file is named after the package; without an engine the schema diff migrates. */
    protected T fillDefaults() {
        if (name == null) {
            name = context.getPackageName() + ".orma.db";
        }
        if (migrationEngine == null) {
            migrationEngine = new SchemaDiffMigration(context, getSchemaHash(), trace ? TraceListener.LOGCAT : TraceListener.EMPTY);
        }
        return self();
    }
}
