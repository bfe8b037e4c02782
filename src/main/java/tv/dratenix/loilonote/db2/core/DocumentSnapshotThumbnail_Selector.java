/*
 * Builds and runs filtered, ordered and aggregated queries over DocumentSnapshotThumbnail rows
 * through the Orma Selector base class. Each condition method passes one schema column and an SQL
 * operator to the base class's where, in or whereBetween. Each order method passes a sort term to
 * orderBy, so calls can be chained before the query runs. Timestamp arguments are first turned
 * into Strings by TypeAdapters.serializeSqlTimestamp, so the database compares the serialized
 * form. The aggregate methods run a single-column MIN, MAX, SUM or AVG over the conditions chained
 * before them and map an SQL NULL result to a Java null.
 */
package tv.dratenix.loilonote.db2.core;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.github.gfx.android.orma.OrmaConnection;
import com.github.gfx.android.orma.Selector;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;

import rx.functions.Func1;

import tv.dratenix.loilonote.db2.TypeAdapters;

/**
 * The selector passes itself as the second generic argument, so base-class methods such as where
 * and orderBy return this concrete type and a chain keeps access to the column-specific methods
 * below.
 */
public class DocumentSnapshotThumbnail_Selector extends Selector<DocumentSnapshotThumbnail, DocumentSnapshotThumbnail_Selector> {

    /**
     * Holds the column definitions that every condition, ordering and aggregate method reads;
     * every constructor assigns it, either directly or from the copied selector or relation.
     */
    final DocumentSnapshotThumbnail_Schema schema;

    /**
     * The connection goes to the base class; the inherited conn field is what the MIN and MAX
     * methods later pass to getFromCursor when converting a result cell.
     */
    public DocumentSnapshotThumbnail_Selector(OrmaConnection conn, DocumentSnapshotThumbnail_Schema schema) {
        super(conn);
        this.schema = schema;
    }

    /**
     * The copy constructor behind clone: the base class copies from other, and the schema is read
     * back through getSchema so the copy addresses the same column definitions.
     */
    public DocumentSnapshotThumbnail_Selector(DocumentSnapshotThumbnail_Selector other) {
        super(other);
        this.schema = other.getSchema();
    }

    /**
     * Takes the relation's schema so that conditions added to this selector address the same table
     * columns the relation uses.
     */
    public DocumentSnapshotThumbnail_Selector(DocumentSnapshotThumbnail_Relation ormaRelation) {
        super(ormaRelation);
        this.schema = ormaRelation.getSchema();
    }

    /**
     * Returns a new selector made by the copy constructor instead of Object.clone, so the schema
     * field is set through the constructor path.
     */
    @Override
    public DocumentSnapshotThumbnail_Selector clone() {
        return new DocumentSnapshotThumbnail_Selector(this);
    }

    /**
     * Marked NonNull; it returns whichever schema the constructor assigned, and the column methods
     * below rely on it.
     */
    @Override
    @NonNull
    public DocumentSnapshotThumbnail_Schema getSchema() {
        return schema;
    }

    // WHERE
    public DocumentSnapshotThumbnail_Selector serverIdEq(long value) {
        // Adds serverId = value. Like every comparison method below, it hands the column, the
        // operator text and the value to where and returns its result so further conditions chain
        // on.
        return where(schema.serverId, "=", value);
    }

    public DocumentSnapshotThumbnail_Selector serverIdNotEq(long value) {
        // The operator <> is SQL not-equal, keeping rows whose serverId differs from value.
        return where(schema.serverId, "<>", value);
    }

    public DocumentSnapshotThumbnail_Selector serverIdIn(@NonNull Collection<Long> values) {
        // The boolean passed to in selects negation: false here gives IN, and the NotIn variant
        // below passes true for NOT IN. The values go through unchanged.
        return in(false, schema.serverId, values);
    }

    public DocumentSnapshotThumbnail_Selector serverIdNotIn(@NonNull Collection<Long> values) {
        return in(true, schema.serverId, values);
    }

    @SuppressWarnings({"NullableProblems", "unchecked"})
    public final DocumentSnapshotThumbnail_Selector serverIdIn(@NonNull Long... values) {
        // The varargs form wraps the array with Arrays.asList and delegates to the Collection
        // overload, so both forms build the same condition. The annotation silences warnings about
        // NonNull varargs and the generic array.
        return serverIdIn(Arrays.<Long>asList(values));
    }

    @SuppressWarnings({"NullableProblems", "unchecked"})
    public final DocumentSnapshotThumbnail_Selector serverIdNotIn(@NonNull Long... values) {
        return serverIdNotIn(Arrays.<Long>asList(values));
    }

    public DocumentSnapshotThumbnail_Selector serverIdLt(long value) {
        // A strict bound: serverIdLt(5) keeps 4 but not 5, while serverIdLe(5) keeps both.
        return where(schema.serverId, "<", value);
    }

    public DocumentSnapshotThumbnail_Selector serverIdLe(long value) {
        return where(schema.serverId, "<=", value);
    }

    public DocumentSnapshotThumbnail_Selector serverIdGt(long value) {
        return where(schema.serverId, ">", value);
    }

    public DocumentSnapshotThumbnail_Selector serverIdGe(long value) {
        return where(schema.serverId, ">=", value);
    }

    public DocumentSnapshotThumbnail_Selector serverIdBetween(long low, long high) {
        // SQL BETWEEN includes both ends: serverIdBetween(10, 20) keeps 10, 20 and everything
        // between, and a low above high matches no row.
        return whereBetween(schema.serverId, low, high);
    }

    public DocumentSnapshotThumbnail_Selector remoteIdEq(long value) {
        // The remoteId methods repeat the serverId group exactly and differ only in the schema
        // column they pass.
        return where(schema.remoteId, "=", value);
    }

    public DocumentSnapshotThumbnail_Selector remoteIdNotEq(long value) {
        return where(schema.remoteId, "<>", value);
    }

    public DocumentSnapshotThumbnail_Selector remoteIdIn(@NonNull Collection<Long> values) {
        return in(false, schema.remoteId, values);
    }

    public DocumentSnapshotThumbnail_Selector remoteIdNotIn(@NonNull Collection<Long> values) {
        return in(true, schema.remoteId, values);
    }

    @SuppressWarnings({"NullableProblems", "unchecked"})
    public final DocumentSnapshotThumbnail_Selector remoteIdIn(@NonNull Long... values) {
        return remoteIdIn(Arrays.<Long>asList(values));
    }

    @SuppressWarnings({"NullableProblems", "unchecked"})
    public final DocumentSnapshotThumbnail_Selector remoteIdNotIn(@NonNull Long... values) {
        return remoteIdNotIn(Arrays.<Long>asList(values));
    }

    public DocumentSnapshotThumbnail_Selector remoteIdLt(long value) {
        return where(schema.remoteId, "<", value);
    }

    public DocumentSnapshotThumbnail_Selector remoteIdLe(long value) {
        return where(schema.remoteId, "<=", value);
    }

    public DocumentSnapshotThumbnail_Selector remoteIdGt(long value) {
        return where(schema.remoteId, ">", value);
    }

    public DocumentSnapshotThumbnail_Selector remoteIdGe(long value) {
        return where(schema.remoteId, ">=", value);
    }

    public DocumentSnapshotThumbnail_Selector remoteIdBetween(long low, long high) {
        return whereBetween(schema.remoteId, low, high);
    }

    public DocumentSnapshotThumbnail_Selector pageIndexEq(int value) {
        // The pageIndex conditions take int and Integer rather than long, the same Java type that
        // minByPageIndex and maxByPageIndex return for this column.
        return where(schema.pageIndex, "=", value);
    }

    public DocumentSnapshotThumbnail_Selector pageIndexNotEq(int value) {
        return where(schema.pageIndex, "<>", value);
    }

    public DocumentSnapshotThumbnail_Selector pageIndexIn(@NonNull Collection<Integer> values) {
        return in(false, schema.pageIndex, values);
    }

    public DocumentSnapshotThumbnail_Selector pageIndexNotIn(@NonNull Collection<Integer> values) {
        return in(true, schema.pageIndex, values);
    }

    @SuppressWarnings({"NullableProblems", "unchecked"})
    public final DocumentSnapshotThumbnail_Selector pageIndexIn(@NonNull Integer... values) {
        return pageIndexIn(Arrays.<Integer>asList(values));
    }

    @SuppressWarnings({"NullableProblems", "unchecked"})
    public final DocumentSnapshotThumbnail_Selector pageIndexNotIn(@NonNull Integer... values) {
        return pageIndexNotIn(Arrays.<Integer>asList(values));
    }

    public DocumentSnapshotThumbnail_Selector pageIndexLt(int value) {
        return where(schema.pageIndex, "<", value);
    }

    public DocumentSnapshotThumbnail_Selector pageIndexLe(int value) {
        return where(schema.pageIndex, "<=", value);
    }

    public DocumentSnapshotThumbnail_Selector pageIndexGt(int value) {
        return where(schema.pageIndex, ">", value);
    }

    public DocumentSnapshotThumbnail_Selector pageIndexGe(int value) {
        return where(schema.pageIndex, ">=", value);
    }

    public DocumentSnapshotThumbnail_Selector pageIndexBetween(int low, int high) {
        // The range is inclusive: pageIndexBetween(2, 4) keeps pages 2, 3 and 4.
        return whereBetween(schema.pageIndex, low, high);
    }

    public DocumentSnapshotThumbnail_Selector snapshotIdEq(long value) {
        // The snapshotId conditions follow the serverId pattern with long values on the snapshotId
        // column.
        return where(schema.snapshotId, "=", value);
    }

    public DocumentSnapshotThumbnail_Selector snapshotIdNotEq(long value) {
        return where(schema.snapshotId, "<>", value);
    }

    public DocumentSnapshotThumbnail_Selector snapshotIdIn(@NonNull Collection<Long> values) {
        return in(false, schema.snapshotId, values);
    }

    public DocumentSnapshotThumbnail_Selector snapshotIdNotIn(@NonNull Collection<Long> values) {
        return in(true, schema.snapshotId, values);
    }

    @SuppressWarnings({"NullableProblems", "unchecked"})
    public final DocumentSnapshotThumbnail_Selector snapshotIdIn(@NonNull Long... values) {
        return snapshotIdIn(Arrays.<Long>asList(values));
    }

    @SuppressWarnings({"NullableProblems", "unchecked"})
    public final DocumentSnapshotThumbnail_Selector snapshotIdNotIn(@NonNull Long... values) {
        return snapshotIdNotIn(Arrays.<Long>asList(values));
    }

    public DocumentSnapshotThumbnail_Selector snapshotIdLt(long value) {
        return where(schema.snapshotId, "<", value);
    }

    public DocumentSnapshotThumbnail_Selector snapshotIdLe(long value) {
        return where(schema.snapshotId, "<=", value);
    }

    public DocumentSnapshotThumbnail_Selector snapshotIdGt(long value) {
        return where(schema.snapshotId, ">", value);
    }

    public DocumentSnapshotThumbnail_Selector snapshotIdGe(long value) {
        return where(schema.snapshotId, ">=", value);
    }

    public DocumentSnapshotThumbnail_Selector snapshotIdBetween(long low, long high) {
        return whereBetween(schema.snapshotId, low, high);
    }

    public DocumentSnapshotThumbnail_Selector lastAccessedAtEq(@NonNull Timestamp value) {
        // The Timestamp is serialized with TypeAdapters.serializeSqlTimestamp before reaching
        // where, so the database compares that String rather than a Timestamp object. The
        // annotation requires a non-null argument.
        return where(schema.lastAccessedAt, "=", TypeAdapters.serializeSqlTimestamp(value));
    }

    public DocumentSnapshotThumbnail_Selector lastAccessedAtNotEq(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, "<>", TypeAdapters.serializeSqlTimestamp(value));
    }

    public DocumentSnapshotThumbnail_Selector lastAccessedAtIn(@NonNull Collection<Timestamp> values) {
        // Unlike the numeric In methods, this calls the in overload that takes a Func1. That
        // function serializes each Timestamp to its String form, one element at a time, as the IN
        // list is built.
        return in(false, schema.lastAccessedAt, values, new Func1<Timestamp, String>() {
            @Override
            public String call(Timestamp lastAccessedAt) {
                return TypeAdapters.serializeSqlTimestamp(lastAccessedAt);
            }
        });
    }

    public DocumentSnapshotThumbnail_Selector lastAccessedAtNotIn(@NonNull Collection<Timestamp> values) {
        // Each element is serialized the same way as in lastAccessedAtIn, but the negation flag is
        // true, giving NOT IN.
        return in(true, schema.lastAccessedAt, values, new Func1<Timestamp, String>() {
            @Override
            public String call(Timestamp lastAccessedAt) {
                return TypeAdapters.serializeSqlTimestamp(lastAccessedAt);
            }
        });
    }

    @SuppressWarnings({"NullableProblems", "unchecked"})
    public final DocumentSnapshotThumbnail_Selector lastAccessedAtIn(@NonNull Timestamp... values) {
        // Even in the varargs form, each element still passes through the serializer in the
        // Collection overload.
        return lastAccessedAtIn(Arrays.<Timestamp>asList(values));
    }

    @SuppressWarnings({"NullableProblems", "unchecked"})
    public final DocumentSnapshotThumbnail_Selector lastAccessedAtNotIn(@NonNull Timestamp... values) {
        return lastAccessedAtNotIn(Arrays.<Timestamp>asList(values));
    }

    public DocumentSnapshotThumbnail_Selector lastAccessedAtLt(@NonNull Timestamp value) {
        // The range comparisons work on the serialized Strings. Results follow how the database
        // orders those strings, which matches time order only as far as the serialized form keeps
        // it.
        return where(schema.lastAccessedAt, "<", TypeAdapters.serializeSqlTimestamp(value));
    }

    public DocumentSnapshotThumbnail_Selector lastAccessedAtLe(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, "<=", TypeAdapters.serializeSqlTimestamp(value));
    }

    public DocumentSnapshotThumbnail_Selector lastAccessedAtGt(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, ">", TypeAdapters.serializeSqlTimestamp(value));
    }

    public DocumentSnapshotThumbnail_Selector lastAccessedAtGe(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, ">=", TypeAdapters.serializeSqlTimestamp(value));
    }

    public DocumentSnapshotThumbnail_Selector idEq(long value) {
        // The id conditions follow the serverId pattern on the id column, with the same inclusive
        // Between and strict Lt and Gt bounds.
        return where(schema.id, "=", value);
    }

    public DocumentSnapshotThumbnail_Selector idNotEq(long value) {
        return where(schema.id, "<>", value);
    }

    public DocumentSnapshotThumbnail_Selector idIn(@NonNull Collection<Long> values) {
        return in(false, schema.id, values);
    }

    public DocumentSnapshotThumbnail_Selector idNotIn(@NonNull Collection<Long> values) {
        return in(true, schema.id, values);
    }

    @SuppressWarnings({"NullableProblems", "unchecked"})
    public final DocumentSnapshotThumbnail_Selector idIn(@NonNull Long... values) {
        return idIn(Arrays.<Long>asList(values));
    }

    @SuppressWarnings({"NullableProblems", "unchecked"})
    public final DocumentSnapshotThumbnail_Selector idNotIn(@NonNull Long... values) {
        return idNotIn(Arrays.<Long>asList(values));
    }

    public DocumentSnapshotThumbnail_Selector idLt(long value) {
        return where(schema.id, "<", value);
    }

    public DocumentSnapshotThumbnail_Selector idLe(long value) {
        return where(schema.id, "<=", value);
    }

    public DocumentSnapshotThumbnail_Selector idGt(long value) {
        return where(schema.id, ">", value);
    }

    public DocumentSnapshotThumbnail_Selector idGe(long value) {
        return where(schema.id, ">=", value);
    }

    public DocumentSnapshotThumbnail_Selector idBetween(long low, long high) {
        return whereBetween(schema.id, low, high);
    }

    // ORDER BY 
    public DocumentSnapshotThumbnail_Selector orderByServerIdAsc() {
        // Adds an ascending sort term built by the column's orderInAscending; each Desc variant
        // builds its term with orderInDescending on the same column.
        return orderBy(schema.serverId.orderInAscending());
    }

    public DocumentSnapshotThumbnail_Selector orderByServerIdDesc() {
        return orderBy(schema.serverId.orderInDescending());
    }

    public DocumentSnapshotThumbnail_Selector orderByRemoteIdAsc() {
        return orderBy(schema.remoteId.orderInAscending());
    }

    public DocumentSnapshotThumbnail_Selector orderByRemoteIdDesc() {
        return orderBy(schema.remoteId.orderInDescending());
    }

    public DocumentSnapshotThumbnail_Selector orderByPageIndexAsc() {
        return orderBy(schema.pageIndex.orderInAscending());
    }

    public DocumentSnapshotThumbnail_Selector orderByPageIndexDesc() {
        return orderBy(schema.pageIndex.orderInDescending());
    }

    public DocumentSnapshotThumbnail_Selector orderBySnapshotIdAsc() {
        return orderBy(schema.snapshotId.orderInAscending());
    }

    public DocumentSnapshotThumbnail_Selector orderBySnapshotIdDesc() {
        return orderBy(schema.snapshotId.orderInDescending());
    }

    public DocumentSnapshotThumbnail_Selector orderByLastAccessedAtAsc() {
        return orderBy(schema.lastAccessedAt.orderInAscending());
    }

    public DocumentSnapshotThumbnail_Selector orderByLastAccessedAtDesc() {
        return orderBy(schema.lastAccessedAt.orderInDescending());
    }

    public DocumentSnapshotThumbnail_Selector orderByIdAsc() {
        // Sorting by id gives a stable order for rows that tie on the other sort columns when this
        // term is chained after them.
        return orderBy(schema.id.orderInAscending());
    }

    public DocumentSnapshotThumbnail_Selector orderByIdDesc() {
        return orderBy(schema.id.orderInDescending());
    }

    // SELECT MIN
    @Nullable
    public Long minByServerId() {
        // Runs the chained query with MIN(serverId) as its only result column, so earlier
        // conditions limit which rows count. The single cell is read at index 0.
        Cursor cursor = executeWithColumns(schema.serverId.buildCallExpr("MIN"));
        try {
            // An aggregate without GROUP BY returns exactly one row even when nothing matches, so
            // moveToFirst lands on that row.
            cursor.moveToFirst();
            // With no matching rows, MIN yields SQL NULL and this returns null. Otherwise the
            // column's getFromCursor converts the cell using conn, as it would for a normal row.
            return cursor.isNull(0)
                    ? null
                    : schema.serverId.getFromCursor(conn, cursor, 0);
        } finally {
            // The finally block closes the cursor even when reading the value throws, so each call
            // releases its cursor before it returns or propagates.
            cursor.close();
        }
    }

    // SELECT MAX
    @Nullable
    public Long maxByServerId() {
        // MAX works like MIN: one-row cursor, null when nothing matches, and conversion through
        // the column's getFromCursor.
        Cursor cursor = executeWithColumns(schema.serverId.buildCallExpr("MAX"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0)
                    ? null
                    : schema.serverId.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    // SELECT SUM
    @Nullable
    public Long sumByServerId() {
        // SUM over no matching rows is SQL NULL, so this returns null rather than 0, and callers
        // can tell an empty match from a zero total.
        Cursor cursor = executeWithColumns(schema.serverId.buildCallExpr("SUM"));
        try {
            cursor.moveToFirst();
            // The total is read with getLong instead of the column converter because it is a plain
            // integer, whatever mapping the column uses.
            return cursor.isNull(0) ? null : cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    // SELECT AVG
    @Nullable
    public Double avgByServerId() {
        Cursor cursor = executeWithColumns(schema.serverId.buildCallExpr("AVG"));
        try {
            cursor.moveToFirst();
            // AVG is read as a double so fractions survive: serverIds 1 and 2 average to 1.5,
            // which getLong would cut to 1.
            return cursor.isNull(0) ? null : cursor.getDouble(0);
        } finally {
            cursor.close();
        }
    }

    // SELECT MIN
    @Nullable
    public Long minByRemoteId() {
        // The remoteId aggregates repeat the serverId pattern on the remoteId column, returning
        // Long for MIN, MAX and SUM and Double for AVG.
        Cursor cursor = executeWithColumns(schema.remoteId.buildCallExpr("MIN"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0)
                    ? null
                    : schema.remoteId.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    // SELECT MAX
    @Nullable
    public Long maxByRemoteId() {
        Cursor cursor = executeWithColumns(schema.remoteId.buildCallExpr("MAX"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0)
                    ? null
                    : schema.remoteId.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    // SELECT SUM
    @Nullable
    public Long sumByRemoteId() {
        Cursor cursor = executeWithColumns(schema.remoteId.buildCallExpr("SUM"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    // SELECT AVG
    @Nullable
    public Double avgByRemoteId() {
        Cursor cursor = executeWithColumns(schema.remoteId.buildCallExpr("AVG"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : cursor.getDouble(0);
        } finally {
            cursor.close();
        }
    }

    // SELECT MIN
    @Nullable
    public Integer minByPageIndex() {
        // The return type is Integer because this column's getFromCursor produces it;
        // sumByPageIndex below widens the total to Long instead.
        Cursor cursor = executeWithColumns(schema.pageIndex.buildCallExpr("MIN"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0)
                    ? null
                    : schema.pageIndex.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    // SELECT MAX
    @Nullable
    public Integer maxByPageIndex() {
        Cursor cursor = executeWithColumns(schema.pageIndex.buildCallExpr("MAX"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0)
                    ? null
                    : schema.pageIndex.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    // SELECT SUM
    @Nullable
    public Long sumByPageIndex() {
        Cursor cursor = executeWithColumns(schema.pageIndex.buildCallExpr("SUM"));
        try {
            cursor.moveToFirst();
            // The 64-bit read holds totals past int range: page indexes 2147483647 and 1 sum to
            // 2147483648, which an int could not hold.
            return cursor.isNull(0) ? null : cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    // SELECT AVG
    @Nullable
    public Double avgByPageIndex() {
        Cursor cursor = executeWithColumns(schema.pageIndex.buildCallExpr("AVG"));
        try {
            cursor.moveToFirst();
            // For example, page indexes 0, 1, 2 and 3 average to 1.5.
            return cursor.isNull(0) ? null : cursor.getDouble(0);
        } finally {
            cursor.close();
        }
    }

    // SELECT MIN
    @Nullable
    public Long minBySnapshotId() {
        // The snapshotId aggregates repeat the serverId pattern on the snapshotId column, with the
        // same null result when no row matches.
        Cursor cursor = executeWithColumns(schema.snapshotId.buildCallExpr("MIN"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0)
                    ? null
                    : schema.snapshotId.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    // SELECT MAX
    @Nullable
    public Long maxBySnapshotId() {
        Cursor cursor = executeWithColumns(schema.snapshotId.buildCallExpr("MAX"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0)
                    ? null
                    : schema.snapshotId.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    // SELECT SUM
    @Nullable
    public Long sumBySnapshotId() {
        Cursor cursor = executeWithColumns(schema.snapshotId.buildCallExpr("SUM"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    // SELECT AVG
    @Nullable
    public Double avgBySnapshotId() {
        Cursor cursor = executeWithColumns(schema.snapshotId.buildCallExpr("AVG"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : cursor.getDouble(0);
        } finally {
            cursor.close();
        }
    }

    // SELECT MIN
    @Nullable
    public Long minByByteLength() {
        // For byteLength, MIN and MAX convert through the column's getFromCursor into a Long,
        // while SUM and AVG read the raw cell. All four cover only the rows matched by conditions
        // chained earlier on this selector.
        Cursor cursor = executeWithColumns(schema.byteLength.buildCallExpr("MIN"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0)
                    ? null
                    : schema.byteLength.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    // SELECT MAX
    @Nullable
    public Long maxByByteLength() {
        Cursor cursor = executeWithColumns(schema.byteLength.buildCallExpr("MAX"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0)
                    ? null
                    : schema.byteLength.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    // SELECT SUM
    @Nullable
    public Long sumByByteLength() {
        Cursor cursor = executeWithColumns(schema.byteLength.buildCallExpr("SUM"));
        try {
            cursor.moveToFirst();
            // For example, byteLength values 100 and 250 give 350; with no matching rows the
            // result is null, not 0.
            return cursor.isNull(0) ? null : cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    // SELECT AVG
    @Nullable
    public Double avgByByteLength() {
        Cursor cursor = executeWithColumns(schema.byteLength.buildCallExpr("AVG"));
        try {
            cursor.moveToFirst();
            // For example, byteLength values 100 and 250 average to 175.0; with no matching rows
            // the result is null.
            return cursor.isNull(0) ? null : cursor.getDouble(0);
        } finally {
            cursor.close();
        }
    }
}
