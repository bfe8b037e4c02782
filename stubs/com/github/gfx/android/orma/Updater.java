// Stands in for Orma's Updater (com.github.gfx.android.orma), which no registry serves.
package com.github.gfx.android.orma;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

/** An UPDATE of the rows that match the conditions; contents maps escaped columns to new values. */
public abstract class Updater<Model, U extends Updater<Model, U>> extends Conditions<Model, U> {
    protected final ContentValues contents = new ContentValues();

    public Updater(OrmaConnection conn) {
        super(conn);
    }

    public Updater(Relation<Model, ?> relation) {
        super(relation);
    }

    /** Returns the number of rows changed. */
    public int execute() {
        StringBuilder sql = new StringBuilder("UPDATE ").append(getSchema().getEscapedTableName()).append(" SET ");
        List<Object> values = new ArrayList<>();
        for (String column : contents.keySet()) {
            sql.append(values.isEmpty() ? "" : ", ").append(column).append(" = ?");
            values.add(contents.get(column));
        }
        values.addAll(args);
        return conn.executeUpdateDelete(sql + buildWhereClause(), values.toArray());
    }
}
