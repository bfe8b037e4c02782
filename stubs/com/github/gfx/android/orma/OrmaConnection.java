// Stands in for Orma's OrmaConnection (com.github.gfx.android.orma), which no registry serves.
package com.github.gfx.android.orma;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;
import android.os.Looper;
import android.util.Log;

import com.github.gfx.android.orma.annotation.OnConflict;
import com.github.gfx.android.orma.migration.AbstractMigrationEngine;
import com.github.gfx.android.orma.migration.MigrationSchema;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import rx.Completable;

/**
 * The SQLite database of a set of schemas. It is opened on first use, and the migration engine
 * then brings its tables to the schemas inside one transaction. Values are bound by type.
 */
public class OrmaConnection {
    private static final String TAG = "Orma";

    private final Context context;

    private final String name;

    private final AbstractMigrationEngine migrationEngine;

    private final AccessThreadConstraint readOnMainThread;

    private final AccessThreadConstraint writeOnMainThread;

    private final boolean trace;

    private final List<Schema<?>> schemas;

    private SQLiteDatabase db;

    public OrmaConnection(OrmaDatabaseBuilderBase<?> builder, List<Schema<?>> schemas) {
        this.context = builder.context;
        this.name = builder.name;
        this.migrationEngine = builder.migrationEngine;
        this.readOnMainThread = builder.readOnMainThread;
        this.writeOnMainThread = builder.writeOnMainThread;
        this.trace = builder.trace;
        this.schemas = schemas;
    }

    /** Opens the database and migrates it the first time. */
    public synchronized SQLiteDatabase getWritableDatabase() {
        if (db == null) {
            SQLiteDatabase opened = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
            try {
                opened.beginTransaction();
                try {
                    migrationEngine.start(opened, new ArrayList<MigrationSchema>(schemas));
                    opened.setTransactionSuccessful();
                } finally {
                    opened.endTransaction();
                }
            } catch (RuntimeException e) {
                opened.close();
                throw e;
            }
            db = opened;
        }
        return db;
    }

    private SQLiteDatabase database(AccessThreadConstraint constraint, String sql) {
        if (constraint == AccessThreadConstraint.WARNING && Looper.myLooper() == Looper.getMainLooper()) {
            Log.w(TAG, "Database access on the main thread: " + sql);
        }
        if (trace) {
            Log.v(TAG, sql);
        }
        return getWritableDatabase();
    }

    private static void bind(SQLiteProgram program, Object[] args) {
        for (int i = 0; i < args.length; i++) {
            Object value = args[i];
            if (value == null) {
                program.bindNull(i + 1);
            } else if (value instanceof Boolean) {
                program.bindLong(i + 1, (Boolean) value ? 1 : 0);
            } else if (value instanceof Float || value instanceof Double) {
                program.bindDouble(i + 1, ((Number) value).doubleValue());
            } else if (value instanceof Number) {
                program.bindLong(i + 1, ((Number) value).longValue());
            } else if (value instanceof byte[]) {
                program.bindBlob(i + 1, (byte[]) value);
            } else {
                program.bindString(i + 1, value.toString());
            }
        }
    }

    /** A query with its values bound by type; the caller closes the cursor. */
    Cursor rawQuery(String sql, Object... args) {
        return database(readOnMainThread, sql).rawQueryWithFactory((database, driver, table, query) -> {
            bind(query, args);
            return new SQLiteCursor(driver, table, query);
        }, sql, null, null);
    }

    /** The first column of the first row; a NULL reads as 0, no row throws SQLiteDoneException. */
    public long rawQueryForLong(String sql, String... args) {
        try (SQLiteStatement statement = database(readOnMainThread, sql).compileStatement(sql)) {
            bind(statement, args);
            return statement.simpleQueryForLong();
        }
    }

    int executeUpdateDelete(String sql, Object... args) {
        try (SQLiteStatement statement = database(writeOnMainThread, sql).compileStatement(sql)) {
            bind(statement, args);
            return statement.executeUpdateDelete();
        }
    }

    long executeInsert(String sql, Consumer<SQLiteStatement> binder) {
        try (SQLiteStatement statement = database(writeOnMainThread, sql).compileStatement(sql)) {
            binder.accept(statement);
            return statement.executeInsert();
        }
    }

    /** Inserts the factory's model and returns the row as stored, with the id SQLite gave it. */
    public <Model> Model createModel(Schema<Model> schema, ModelFactory<Model> factory) {
        List<Model> created = new ArrayList<>(1);
        transactionSync(() -> {
            long rowId = new Inserter<>(this, schema, OnConflict.NONE, true).execute(factory.call());
            String sql = "SELECT " + android.text.TextUtils.join(", ", schema.getDefaultResultColumns())
                    + " FROM " + schema.getSelectFromTableClause() + " WHERE " + schema.getEscapedTableName() + ".`rowid` = ?";
            try (Cursor c = rawQuery(sql, rowId)) {
                c.moveToFirst();
                created.add(schema.newModelFromCursor(this, c, 0));
            }
        });
        return created.get(0);
    }

    /** Runs the task in an exclusive transaction, committed when it returns normally. */
    public void transactionSync(Runnable task) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            task.run();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void transactionNonExclusiveSync(Runnable task) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransactionNonExclusive();
        try {
            task.run();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /** transactionSync, run when the Completable is subscribed. */
    public Completable transactionAsync(Runnable task) {
        return Completable.fromAction(() -> transactionSync(task));
    }

    public Completable transactionNonExclusiveAsync(Runnable task) {
        return Completable.fromAction(() -> transactionNonExclusiveSync(task));
    }
}
