// Stands in for Orma's migration.SchemaDiffMigration (com.github.gfx.android.orma), which no registry serves.
package com.github.gfx.android.orma.migration;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Brings the tables to the schemas by comparing them: a missing table is created, a table whose
 * CREATE statement differs is rebuilt with the rows of the columns it keeps, and indexes are
 * dropped and created to match. The schema hash of the last run is kept in the database, so an
 * unchanged schema costs one query.
 */
public class SchemaDiffMigration extends AbstractMigrationEngine {
    static final String HASH_TABLE = "schema_diff_migrations";

    private final String schemaHash;

    public SchemaDiffMigration(Context context, String schemaHash, TraceListener traceListener) {
        super(traceListener);
        this.schemaHash = schemaHash;
    }

    @Override
    public String getTag() {
        return SchemaDiffMigration.class.getSimpleName();
    }

    @Override
    public void start(SQLiteDatabase db, List<MigrationSchema> schemas) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `" + HASH_TABLE + "` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `schemaHash` TEXT NOT NULL, `createdAt` TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP)");
        String lastHash = DatabaseUtils.stringForQuery(db, "SELECT IFNULL((SELECT `schemaHash` FROM `" + HASH_TABLE + "` ORDER BY `id` DESC LIMIT 1), '')", null);
        if (lastHash.equals(schemaHash)) {
            return;
        }
        trace("schema hash %s -> %s", lastHash, schemaHash);
        for (MigrationSchema schema : schemas) {
            migrateTable(db, schema);
        }
        db.execSQL("INSERT INTO `" + HASH_TABLE + "` (`schemaHash`) VALUES (?)", new Object[]{schemaHash});
    }

    private void migrateTable(SQLiteDatabase db, MigrationSchema schema) {
        String table = schema.getTableName();
        String existing = queryMaster(db, "table", table).get(table);
        if (existing == null) {
            execute(db, schema.getCreateTableStatement());
        } else if (!existing.equals(schema.getCreateTableStatement())) {
            // The old table is moved aside, its indexes go with it and are dropped with it.
            String old = "__old_" + table;
            execute(db, "ALTER TABLE `" + table + "` RENAME TO `" + old + "`");
            execute(db, schema.getCreateTableStatement());
            List<String> kept = columnNames(db, table);
            kept.retainAll(columnNames(db, old));
            if (!kept.isEmpty()) {
                String columns = "`" + android.text.TextUtils.join("`, `", kept) + "`";
                execute(db, "INSERT INTO `" + table + "` (" + columns + ") SELECT " + columns + " FROM `" + old + "`");
            }
            execute(db, "DROP TABLE `" + old + "`");
        }
        Map<String, String> indexes = queryMaster(db, "index", table);
        List<String> wanted = schema.getCreateIndexStatements();
        for (Map.Entry<String, String> index : indexes.entrySet()) {
            if (index.getValue() != null && !wanted.contains(index.getValue())) {
                execute(db, "DROP INDEX `" + index.getKey() + "`");
            }
        }
        for (String statement : wanted) {
            if (!indexes.containsValue(statement)) {
                execute(db, statement);
            }
        }
    }

    /** Name and CREATE statement of the tables or indexes of one table. */
    private static Map<String, String> queryMaster(SQLiteDatabase db, String type, String table) {
        Map<String, String> result = new LinkedHashMap<>();
        try (Cursor c = db.rawQuery("SELECT `name`, `sql` FROM `sqlite_master` WHERE `type` = ? AND `tbl_name` = ?", new String[]{type, table})) {
            while (c.moveToNext()) {
                result.put(c.getString(0), c.isNull(1) ? null : c.getString(1));
            }
        }
        return result;
    }

    private static List<String> columnNames(SQLiteDatabase db, String table) {
        List<String> result = new ArrayList<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(`" + table + "`)", null)) {
            int name = c.getColumnIndexOrThrow("name");
            while (c.moveToNext()) {
                result.add(c.getString(name));
            }
        }
        return result;
    }

    private void execute(SQLiteDatabase db, String sql) {
        trace("%s", sql);
        db.execSQL(sql);
    }
}
