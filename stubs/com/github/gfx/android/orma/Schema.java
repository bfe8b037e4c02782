// Stands in for Orma's Schema (com.github.gfx.android.orma), which no registry serves.
package com.github.gfx.android.orma;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.github.gfx.android.orma.migration.MigrationSchema;

import java.util.List;

/** The table of one model, as the generated X_Schema classes describe it. */
public interface Schema<Model> extends MigrationSchema {
    Class<Model> getModelClass();

    String getTableAlias();

    String getEscapedTableAlias();

    ColumnDef<Model, ?> getPrimaryKey();

    List<ColumnDef<Model, ?>> getColumns();

    /** The columns, qualified, in the order that newModelFromCursor reads them. */
    String[] getDefaultResultColumns();

    String getInsertStatement(int onConflict, boolean withoutAutoId);

    Object[] convertToArgs(OrmaConnection conn, Model model, boolean withoutAutoId);

    void bindArgs(OrmaConnection conn, SQLiteStatement statement, Model model, boolean withoutAutoId);

    Model newModelFromCursor(OrmaConnection conn, Cursor cursor, int offset);

    String getDropTableStatement();

    String getEscapedTableName();

    String getSelectFromTableClause();
}
