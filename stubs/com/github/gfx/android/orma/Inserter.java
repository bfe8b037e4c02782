// Stands in for Orma's Inserter (com.github.gfx.android.orma), which no registry serves.
package com.github.gfx.android.orma;

/** A prepared INSERT into one table; withoutAutoId leaves an autoincrement key to SQLite. */
public class Inserter<Model> {
    private final OrmaConnection conn;

    private final Schema<Model> schema;

    private final boolean withoutAutoId;

    private final String sql;

    public Inserter(OrmaConnection conn, Schema<Model> schema, int onConflict, boolean withoutAutoId) {
        this.conn = conn;
        this.schema = schema;
        this.withoutAutoId = withoutAutoId;
        this.sql = schema.getInsertStatement(onConflict, withoutAutoId);
    }

    /** Returns the new row's id, or -1 when nothing was inserted. */
    public long execute(Model model) {
        return conn.executeInsert(sql, statement -> schema.bindArgs(conn, statement, model, withoutAutoId));
    }
}
