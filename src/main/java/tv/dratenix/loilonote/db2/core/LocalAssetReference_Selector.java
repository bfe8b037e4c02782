/*
 * Builds SELECT queries over the LocalAssetReference table through chainable filter and order
 * methods for localAssetId, localNoteId and id, using the column definitions in
 * LocalAssetReference_Schema. Each filter passes a schema column and an SQL operator to the Orma
 * Selector base, which assembles the WHERE clause. The aggregate methods run a single MIN, MAX,
 * SUM or AVG expression against the current conditions and read one value from the first result
 * row. All three constructors fill the schema field, which every method here depends on.
 */
package tv.dratenix.loilonote.db2.core;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.github.gfx.android.orma.OrmaConnection;
import com.github.gfx.android.orma.Selector;

import java.util.Arrays;
import java.util.Collection;

@SuppressWarnings({"unused", "WeakerAccess"})
public class LocalAssetReference_Selector extends Selector<LocalAssetReference, LocalAssetReference_Selector> {

    // Column definitions used by every filter, ordering and aggregate method.
    @NonNull
    final LocalAssetReference_Schema schema;

    public LocalAssetReference_Selector(OrmaConnection conn, LocalAssetReference_Schema schema) {
        super(conn);
        this.schema = schema;
    }

    // Copy constructor; the base copies the query state and the schema is taken from the source
    // selector; clone relies on it.
    public LocalAssetReference_Selector(LocalAssetReference_Selector selector) {
        super(selector);
        this.schema = selector.getSchema();
    }

    // Starts a selector from a relation, taking over its state and its schema.
    public LocalAssetReference_Selector(LocalAssetReference_Relation relation) {
        super(relation);
        this.schema = relation.getSchema();
    }

    @Override
    public LocalAssetReference_Selector clone() {
        return new LocalAssetReference_Selector(this);
    }

    @NonNull
    @Override
    public LocalAssetReference_Schema getSchema() {
        return schema;
    }

    // Adds an equality condition; the other comparison methods differ only in the operator passed
    // ("<>", "<", "<=", ">", ">=").
    public LocalAssetReference_Selector localAssetIdEq(long value) {
        return where(schema.localAssetId, "=", value);
    }
    public LocalAssetReference_Selector localAssetIdNotEq(long value) {
        return where(schema.localAssetId, "<>", value);
    }
    // The boolean passed to in selects the form: false gives IN and true gives NOT IN over the
    // given values.
    public LocalAssetReference_Selector localAssetIdIn(@NonNull Collection<java.lang.Long> values) {
        return in(false, schema.localAssetId, values);
    }
    public LocalAssetReference_Selector localAssetIdNotIn(@NonNull Collection<java.lang.Long> values) {
        return in(true, schema.localAssetId, values);
    }
    // Varargs form that wraps the arguments with Arrays.asList and delegates to the Collection
    // overload.
    public final LocalAssetReference_Selector localAssetIdIn(@NonNull java.lang.Long... values) {
        return localAssetIdIn(Arrays.asList(values));
    }
    public final LocalAssetReference_Selector localAssetIdNotIn(@NonNull java.lang.Long... values) {
        return localAssetIdNotIn(Arrays.asList(values));
    }
    public LocalAssetReference_Selector localAssetIdLt(long value) {
        return where(schema.localAssetId, "<", value);
    }
    public LocalAssetReference_Selector localAssetIdLe(long value) {
        return where(schema.localAssetId, "<=", value);
    }
    public LocalAssetReference_Selector localAssetIdGt(long value) {
        return where(schema.localAssetId, ">", value);
    }
    public LocalAssetReference_Selector localAssetIdGe(long value) {
        return where(schema.localAssetId, ">=", value);
    }
    // Passes both bounds to whereBetween in the order given, min first.
    public LocalAssetReference_Selector localAssetIdBetween(long min, long max) {
        return whereBetween(schema.localAssetId, min, max);
    }
    public LocalAssetReference_Selector localNoteIdEq(long value) {
        return where(schema.localNoteId, "=", value);
    }
    public LocalAssetReference_Selector localNoteIdNotEq(long value) {
        return where(schema.localNoteId, "<>", value);
    }
    public LocalAssetReference_Selector localNoteIdIn(@NonNull Collection<java.lang.Long> values) {
        return in(false, schema.localNoteId, values);
    }
    public LocalAssetReference_Selector localNoteIdNotIn(@NonNull Collection<java.lang.Long> values) {
        return in(true, schema.localNoteId, values);
    }
    public final LocalAssetReference_Selector localNoteIdIn(@NonNull java.lang.Long... values) {
        return localNoteIdIn(Arrays.asList(values));
    }
    public final LocalAssetReference_Selector localNoteIdNotIn(@NonNull java.lang.Long... values) {
        return localNoteIdNotIn(Arrays.asList(values));
    }
    public LocalAssetReference_Selector localNoteIdLt(long value) {
        return where(schema.localNoteId, "<", value);
    }
    public LocalAssetReference_Selector localNoteIdLe(long value) {
        return where(schema.localNoteId, "<=", value);
    }
    public LocalAssetReference_Selector localNoteIdGt(long value) {
        return where(schema.localNoteId, ">", value);
    }
    public LocalAssetReference_Selector localNoteIdGe(long value) {
        return where(schema.localNoteId, ">=", value);
    }
    public LocalAssetReference_Selector localNoteIdBetween(long min, long max) {
        return whereBetween(schema.localNoteId, min, max);
    }
    public LocalAssetReference_Selector idEq(long value) {
        return where(schema.id, "=", value);
    }
    public LocalAssetReference_Selector idNotEq(long value) {
        return where(schema.id, "<>", value);
    }
    public LocalAssetReference_Selector idIn(@NonNull Collection<java.lang.Long> values) {
        return in(false, schema.id, values);
    }
    public LocalAssetReference_Selector idNotIn(@NonNull Collection<java.lang.Long> values) {
        return in(true, schema.id, values);
    }
    public final LocalAssetReference_Selector idIn(@NonNull java.lang.Long... values) {
        return idIn(Arrays.asList(values));
    }
    public final LocalAssetReference_Selector idNotIn(@NonNull java.lang.Long... values) {
        return idNotIn(Arrays.asList(values));
    }
    public LocalAssetReference_Selector idLt(long value) {
        return where(schema.id, "<", value);
    }
    public LocalAssetReference_Selector idLe(long value) {
        return where(schema.id, "<=", value);
    }
    public LocalAssetReference_Selector idGt(long value) {
        return where(schema.id, ">", value);
    }
    public LocalAssetReference_Selector idGe(long value) {
        return where(schema.id, ">=", value);
    }
    public LocalAssetReference_Selector idBetween(long min, long max) {
        return whereBetween(schema.id, min, max);
    }

    // Adds an ascending sort key on localAssetId; repeated order calls are passed to orderBy one
    // after another.
    public LocalAssetReference_Selector orderByLocalAssetIdAsc() {
        return orderBy(schema.localAssetId.orderInAscending());
    }

    public LocalAssetReference_Selector orderByLocalAssetIdDesc() {
        return orderBy(schema.localAssetId.orderInDescending());
    }
    public LocalAssetReference_Selector orderByLocalNoteIdAsc() {
        return orderBy(schema.localNoteId.orderInAscending());
    }

    public LocalAssetReference_Selector orderByLocalNoteIdDesc() {
        return orderBy(schema.localNoteId.orderInDescending());
    }
    public LocalAssetReference_Selector orderByIdAsc() {
        return orderBy(schema.id.orderInAscending());
    }

    public LocalAssetReference_Selector orderByIdDesc() {
        return orderBy(schema.id.orderInDescending());
    }
    // Returns the smallest localAssetId among the rows matching the current conditions, or null
    // when none match.
    @Nullable
    public java.lang.Long minByLocalAssetId() {
        Cursor c = executeWithColumns(schema.localAssetId.buildCallExpr("MIN"));
        try {
            // An aggregate query always returns exactly one row, so the position result is not
            // checked.
            c.moveToFirst();
            // SQL MIN, MAX, SUM and AVG return NULL over an empty set, so that case maps to null
            // instead of 0.
            return c.isNull(0)
                    ? null
                    : schema.localAssetId.getFromCursor(conn, c, 0);
        } finally {
            // Closes the cursor whether the read succeeds or throws.
            c.close();
        }
    }

    @Nullable
    public java.lang.Long maxByLocalAssetId() {
        Cursor c = executeWithColumns(schema.localAssetId.buildCallExpr("MAX"));
        try {
            c.moveToFirst();
            return c.isNull(0)
                    ? null
                    : schema.localAssetId.getFromCursor(conn, c, 0);
        } finally {
            c.close();
        }
    }

    // Reads the total with getLong directly, so values 3 and 4 give 7.
    @Nullable
    public java.lang.Long sumByLocalAssetId() {
        Cursor c = executeWithColumns(schema.localAssetId.buildCallExpr("SUM"));
        try {
            c.moveToFirst();
            return c.isNull(0)
                    ? null
                    : c.getLong(0);
        } finally {
            c.close();
        }
    }

    // Returns the average as a Double, so values 3 and 4 give 3.5 rather than a truncated integer.
    @Nullable
    public Double avgByLocalAssetId() {
        Cursor c = executeWithColumns(schema.localAssetId.buildCallExpr("AVG"));
        try {
            c.moveToFirst();
            return c.isNull(0)
                    ? null
                    : c.getDouble(0);
        } finally {
            c.close();
        }
    }

    // Same steps as minByLocalAssetId, applied to localNoteId and decoded through that column's
    // getFromCursor.
    @Nullable
    public java.lang.Long minByLocalNoteId() {
        Cursor c = executeWithColumns(schema.localNoteId.buildCallExpr("MIN"));
        try {
            c.moveToFirst();
            return c.isNull(0)
                    ? null
                    : schema.localNoteId.getFromCursor(conn, c, 0);
        } finally {
            c.close();
        }
    }

    @Nullable
    public java.lang.Long maxByLocalNoteId() {
        Cursor c = executeWithColumns(schema.localNoteId.buildCallExpr("MAX"));
        try {
            c.moveToFirst();
            return c.isNull(0)
                    ? null
                    : schema.localNoteId.getFromCursor(conn, c, 0);
        } finally {
            c.close();
        }
    }

    // Same null-for-no-rows rule as sumByLocalAssetId, applied to localNoteId.
    @Nullable
    public java.lang.Long sumByLocalNoteId() {
        Cursor c = executeWithColumns(schema.localNoteId.buildCallExpr("SUM"));
        try {
            c.moveToFirst();
            return c.isNull(0)
                    ? null
                    : c.getLong(0);
        } finally {
            c.close();
        }
    }

    // Averages localNoteId as a Double, returning null when no rows match.
    @Nullable
    public Double avgByLocalNoteId() {
        Cursor c = executeWithColumns(schema.localNoteId.buildCallExpr("AVG"));
        try {
            c.moveToFirst();
            return c.isNull(0)
                    ? null
                    : c.getDouble(0);
        } finally {
            c.close();
        }
    }
}
