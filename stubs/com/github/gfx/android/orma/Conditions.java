// Stands in for Orma's WHERE conditions (com.github.gfx.android.orma), which no registry serves.
package com.github.gfx.android.orma;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import rx.functions.Func1;

/**
 * The conditions shared by Selector, Relation, Updater and Deleter: joined by AND, each with its
 * bound values; methods return this for chaining.
 */
public abstract class Conditions<Model, C extends Conditions<Model, C>> {
    protected final OrmaConnection conn;

    final List<String> clauses;

    final List<Object> args;

    protected Conditions(OrmaConnection conn) {
        this.conn = conn;
        this.clauses = new ArrayList<>();
        this.args = new ArrayList<>();
    }

    protected Conditions(Conditions<Model, ?> other) {
        this.conn = other.conn;
        this.clauses = new ArrayList<>(other.clauses);
        this.args = new ArrayList<>(other.args);
    }

    public abstract Schema<Model> getSchema();

    @SuppressWarnings("unchecked")
    private C self() {
        return (C) this;
    }

    /** A raw condition with its values, bound to its '?' in order. */
    public C where(String clause, Object... values) {
        clauses.add("(" + clause + ")");
        Collections.addAll(args, values);
        return self();
    }

    /** column op ?, such as where(column, "=", value). */
    public C where(ColumnDef<Model, ?> column, String operator, Object value) {
        return where(column.getQualifiedName() + " " + operator + " ?", value);
    }

    /** A condition without a value, such as where(column, " IS NULL"). */
    public C where(ColumnDef<Model, ?> column, String operator) {
        return where(column.getQualifiedName() + operator);
    }

    public C whereBetween(ColumnDef<Model, ?> column, Object lower, Object upper) {
        return where(column.getQualifiedName() + " BETWEEN ? AND ?", lower, upper);
    }

    /** column IN (...), or NOT IN when not is true. */
    public C in(boolean not, ColumnDef<Model, ?> column, Collection<?> values) {
        List<String> marks = Collections.nCopies(values.size(), "?");
        return where(column.getQualifiedName() + (not ? " NOT IN (" : " IN (") + TextUtils.join(", ", marks) + ")", values.toArray());
    }

    /** As in, with each value turned into its stored form first. */
    public <T> C in(boolean not, ColumnDef<Model, ?> column, Collection<T> values, Func1<T, ?> serializer) {
        List<Object> serialized = new ArrayList<>(values.size());
        for (T value : values) {
            serialized.add(serializer.call(value));
        }
        return in(not, column, serialized);
    }

    /** " WHERE ..." or "" without conditions. */
    String buildWhereClause() {
        return clauses.isEmpty() ? "" : " WHERE " + TextUtils.join(" AND ", clauses);
    }
}
