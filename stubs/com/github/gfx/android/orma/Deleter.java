// Stands in for Orma's Deleter (com.github.gfx.android.orma), which no registry serves.
package com.github.gfx.android.orma;

/** A DELETE of the rows that match the conditions (all rows without any). */
public abstract class Deleter<Model, D extends Deleter<Model, D>> extends Conditions<Model, D> {
    public Deleter(OrmaConnection conn) {
        super(conn);
    }

    public Deleter(Relation<Model, ?> relation) {
        super(relation);
    }

    /** Returns the number of rows deleted. */
    public int execute() {
        return conn.executeUpdateDelete("DELETE FROM " + getSchema().getEscapedTableName() + buildWhereClause(), args.toArray());
    }
}
