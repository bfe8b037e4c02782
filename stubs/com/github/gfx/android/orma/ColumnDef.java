// Stands in for Orma's ColumnDef (com.github.gfx.android.orma), which no registry serves.
package com.github.gfx.android.orma;

import android.database.Cursor;

/**
 * One column of a schema: its name and storage type, and how a model's value is read, stored and
 * read back from a cursor (the generated schemas implement the last three).
 */
public abstract class ColumnDef<Model, Type> {
    public static final int PRIMARY_KEY = 1;
    public static final int AUTO_VALUE = 1 << 1;
    public static final int AUTOINCREMENT = 1 << 2;
    public static final int INDEXED = 1 << 3;
    public static final int NULLABLE = 1 << 4;

    final Schema<Model> schema;

    final String name;

    final Class<?> type;

    final String storageType;

    final int flags;

    public ColumnDef(Schema<Model> schema, String name, Class<?> type, String storageType, int flags) {
        this.schema = schema;
        this.name = name;
        this.type = type;
        this.storageType = storageType;
        this.flags = flags;
    }

    public abstract Type get(Model model);

    /** The value as it is stored in the column. */
    public abstract Object getSerialized(Model model);

    public abstract Type getFromCursor(OrmaConnection conn, Cursor cursor, int index);

    public String getEscapedName() {
        return "`" + name + "`";
    }

    /** The name qualified by the schema's alias, or by its table when it has none. */
    public String getQualifiedName() {
        String table = schema.getEscapedTableAlias();
        return (table != null ? table : schema.getEscapedTableName()) + "." + getEscapedName();
    }

    public String orderInAscending() {
        return getQualifiedName() + " ASC";
    }

    public String orderInDescending() {
        return getQualifiedName() + " DESC";
    }

    /** An SQL function over this column, such as MAX(`Table`.`column`). */
    public String buildCallExpr(String function) {
        return function + "(" + getQualifiedName() + ")";
    }
}
