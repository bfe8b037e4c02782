// Stands in for Orma's Selector (com.github.gfx.android.orma), which no registry serves.
package com.github.gfx.android.orma;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/** A SELECT over one table with conditions and order. */
public abstract class Selector<Model, S extends Selector<Model, S>> extends Conditions<Model, S> {
    final List<String> orders;

    public Selector(OrmaConnection conn) {
        super(conn);
        orders = new ArrayList<>();
    }

    public Selector(Selector<Model, ?> other) {
        super(other);
        orders = new ArrayList<>(other.orders);
    }

    public Selector(Relation<Model, ?> relation) {
        super(relation);
        orders = new ArrayList<>(relation.orders);
    }

    @SuppressWarnings("unchecked")
    public S orderBy(String order) {
        orders.add(order);
        return (S) this;
    }

    /** Runs the query for the given result columns; the caller closes the cursor. */
    public Cursor executeWithColumns(String... columns) {
        return query(columns, -1, 0);
    }

    private Cursor query(String[] columns, long limit, long offset) {
        String sql = "SELECT " + TextUtils.join(", ", columns) + " FROM " + getSchema().getSelectFromTableClause()
                + buildWhereClause()
                + (orders.isEmpty() ? "" : " ORDER BY " + TextUtils.join(", ", orders))
                + (limit >= 0 ? " LIMIT ? OFFSET ?" : "");
        List<Object> values = new ArrayList<>(args);
        if (limit >= 0) {
            values.add(limit);
            values.add(offset);
        }
        return conn.rawQuery(sql, values.toArray());
    }

    private List<Model> list(long limit, long offset) {
        Schema<Model> schema = getSchema();
        List<Model> result = new ArrayList<>();
        try (Cursor c = query(schema.getDefaultResultColumns(), limit, offset)) {
            while (c.moveToNext()) {
                result.add(schema.newModelFromCursor(conn, c, 0));
            }
        }
        return result;
    }

    public List<Model> toList() {
        return list(-1, 0);
    }

    /** The row at position in the query's order, or null. */
    public Model getOrNull(int position) {
        List<Model> rows = list(1, position);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Model valueOrNull() {
        return getOrNull(0);
    }

    /** The first row; throws NoSuchElementException when none matches. */
    public Model value() {
        Model model = valueOrNull();
        if (model == null) {
            throw new NoSuchElementException("No row in " + getSchema().getTableName() + buildWhereClause());
        }
        return model;
    }

    public int count() {
        try (Cursor c = conn.rawQuery("SELECT COUNT(*) FROM " + getSchema().getSelectFromTableClause() + buildWhereClause(), args.toArray())) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
