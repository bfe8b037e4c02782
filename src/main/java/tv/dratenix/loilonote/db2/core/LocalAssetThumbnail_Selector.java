/*
 * Builds read queries over LocalAssetThumbnail rows: condition methods on localAssetId, pageIndex,
 * lastAccessedAt and id narrow the query, order methods set its sort, and aggregate methods run it
 * as a single MIN, MAX, SUM or AVG column. Each condition and order method hands a column from the
 * shared schema field to the inherited where, in, whereBetween or orderBy and returns that result,
 * so calls chain. Timestamp arguments are first turned into strings by
 * TypeAdapters.serializeSqlTimestamp, the same form LocalAssetThumbnail_Updater writes. Each
 * aggregate method opens a cursor, reads column 0 of the first row and closes the cursor in a
 * finally block.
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

public class LocalAssetThumbnail_Selector extends Selector<LocalAssetThumbnail, LocalAssetThumbnail_Selector> {
    /**
     * Column descriptors that every condition, ordering and aggregate names its column through;
     * each constructor fills it from its argument, so a copy or a relation-built selector works
     * against the same descriptors.
     */
    final LocalAssetThumbnail_Schema schema;

    public LocalAssetThumbnail_Selector(OrmaConnection conn, LocalAssetThumbnail_Schema schema) {
        super(conn);
        this.schema = schema;
    }

    /**
     * Copy constructor, used by clone().
     */
    public LocalAssetThumbnail_Selector(LocalAssetThumbnail_Selector other) {
        super(other);
        // The schema comes through other's getSchema, so a copy builds its conditions against the
        // same column descriptors as the selector it was made from.
        this.schema = other.getSchema();
    }

    /**
     * Creates a selector from a relation, sharing its schema.
     */
    public LocalAssetThumbnail_Selector(LocalAssetThumbnail_Relation relation) {
        super(relation);
        this.schema = relation.getSchema();
    }

    @Override
    public LocalAssetThumbnail_Selector clone() {
        // Goes through the copy constructor rather than Object.clone, so the final schema field is
        // set by a constructor.
        return new LocalAssetThumbnail_Selector(this);
    }

    @NonNull
    @Override
    public LocalAssetThumbnail_Schema getSchema() {
        return schema;
    }


    //
    // Conditions

    public LocalAssetThumbnail_Selector localAssetIdEq(long value) {
        // The comparison methods for this column differ only in the SQL operator string; "<>" is
        // SQL not-equal, so localAssetIdNotEq(5) asks for rows whose localAssetId is not 5.
        return where(schema.localAssetId, "=", value);
    }

    public LocalAssetThumbnail_Selector localAssetIdNotEq(long value) {
        return where(schema.localAssetId, "<>", value);
    }

    public LocalAssetThumbnail_Selector localAssetIdIn(@NonNull Collection<Long> in) {
        // The first argument to in is false for the In form and true for the NotIn form below;
        // that flag is the only difference between them.
        return in(false, schema.localAssetId, in);
    }

    public LocalAssetThumbnail_Selector localAssetIdNotIn(@NonNull Collection<Long> notIn) {
        return in(true, schema.localAssetId, notIn);
    }

    public final LocalAssetThumbnail_Selector localAssetIdIn(@NonNull Long... in) {
        // Arrays.asList gives a fixed-size list view over the varargs array, so localAssetIdIn(1L,
        // 2L) behaves like localAssetIdIn(Arrays.asList(1L, 2L)); being final, this overload
        // always routes through the Collection form.
        return localAssetIdIn(Arrays.asList(in));
    }

    public final LocalAssetThumbnail_Selector localAssetIdNotIn(@NonNull Long... notIn) {
        return localAssetIdNotIn(Arrays.asList(notIn));
    }

    public LocalAssetThumbnail_Selector localAssetIdLt(long value) {
        return where(schema.localAssetId, "<", value);
    }

    public LocalAssetThumbnail_Selector localAssetIdLe(long value) {
        return where(schema.localAssetId, "<=", value);
    }

    public LocalAssetThumbnail_Selector localAssetIdGt(long value) {
        return where(schema.localAssetId, ">", value);
    }

    public LocalAssetThumbnail_Selector localAssetIdGe(long value) {
        return where(schema.localAssetId, ">=", value);
    }

    public LocalAssetThumbnail_Selector localAssetIdBetween(long value1, long value2) {
        // No reordering is done, so the bounds reach whereBetween in the order given.
        return whereBetween(schema.localAssetId, value1, value2);
    }


    public LocalAssetThumbnail_Selector pageIndexEq(int value) {
        // pageIndex conditions take int, the column's Java type, and follow the same operator
        // pattern as localAssetId.
        return where(schema.pageIndex, "=", value);
    }

    public LocalAssetThumbnail_Selector pageIndexNotEq(int value) {
        return where(schema.pageIndex, "<>", value);
    }

    public LocalAssetThumbnail_Selector pageIndexIn(@NonNull Collection<Integer> in) {
        return in(false, schema.pageIndex, in);
    }

    public LocalAssetThumbnail_Selector pageIndexNotIn(@NonNull Collection<Integer> notIn) {
        return in(true, schema.pageIndex, notIn);
    }

    public final LocalAssetThumbnail_Selector pageIndexIn(@NonNull Integer... in) {
        return pageIndexIn(Arrays.asList(in));
    }

    public final LocalAssetThumbnail_Selector pageIndexNotIn(@NonNull Integer... notIn) {
        return pageIndexNotIn(Arrays.asList(notIn));
    }

    public LocalAssetThumbnail_Selector pageIndexLt(int value) {
        return where(schema.pageIndex, "<", value);
    }

    public LocalAssetThumbnail_Selector pageIndexLe(int value) {
        return where(schema.pageIndex, "<=", value);
    }

    public LocalAssetThumbnail_Selector pageIndexGt(int value) {
        return where(schema.pageIndex, ">", value);
    }

    public LocalAssetThumbnail_Selector pageIndexGe(int value) {
        return where(schema.pageIndex, ">=", value);
    }

    public LocalAssetThumbnail_Selector pageIndexBetween(int value1, int value2) {
        return whereBetween(schema.pageIndex, value1, value2);
    }


    public LocalAssetThumbnail_Selector lastAccessedAtEq(@NonNull Timestamp value) {
        // The Timestamp is serialized to a String before it is compared, so the match is against
        // the serialized text; the Updater's lastAccessedAt setter uses the same call, so a value
        // written with lastAccessedAt(t) is found by lastAccessedAtEq(t).
        return where(schema.lastAccessedAt, "=", TypeAdapters.serializeSqlTimestamp(value));
    }

    public LocalAssetThumbnail_Selector lastAccessedAtNotEq(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, "<>", TypeAdapters.serializeSqlTimestamp(value));
    }

    public LocalAssetThumbnail_Selector lastAccessedAtIn(@NonNull Collection<Timestamp> in) {
        // Unlike the numeric In methods, this passes a Func1 to in so each Timestamp in the
        // collection is serialized with the same adapter as the single-value comparisons.
        return in(false, schema.lastAccessedAt, in, new Func1<Timestamp, String>() {
            @Override
            public String call(Timestamp value) {
                return TypeAdapters.serializeSqlTimestamp(value);
            }
        });
    }

    public LocalAssetThumbnail_Selector lastAccessedAtNotIn(@NonNull Collection<Timestamp> notIn) {
        return in(true, schema.lastAccessedAt, notIn, new Func1<Timestamp, String>() {
            @Override
            public String call(Timestamp value) {
                return TypeAdapters.serializeSqlTimestamp(value);
            }
        });
    }

    public final LocalAssetThumbnail_Selector lastAccessedAtIn(@NonNull Timestamp... in) {
        return lastAccessedAtIn(Arrays.asList(in));
    }

    public final LocalAssetThumbnail_Selector lastAccessedAtNotIn(@NonNull Timestamp... notIn) {
        return lastAccessedAtNotIn(Arrays.asList(notIn));
    }

    public LocalAssetThumbnail_Selector lastAccessedAtLt(@NonNull Timestamp value) {
        // Ordering tests compare the serialized strings, so they follow time order only as far as
        // serializeSqlTimestamp's output sorts in time order.
        return where(schema.lastAccessedAt, "<", TypeAdapters.serializeSqlTimestamp(value));
    }

    public LocalAssetThumbnail_Selector lastAccessedAtLe(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, "<=", TypeAdapters.serializeSqlTimestamp(value));
    }

    public LocalAssetThumbnail_Selector lastAccessedAtGt(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, ">", TypeAdapters.serializeSqlTimestamp(value));
    }

    public LocalAssetThumbnail_Selector lastAccessedAtGe(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, ">=", TypeAdapters.serializeSqlTimestamp(value));
    }


    public LocalAssetThumbnail_Selector idEq(long value) {
        // id conditions take long values and use the same operator pattern as localAssetId.
        return where(schema.id, "=", value);
    }

    public LocalAssetThumbnail_Selector idNotEq(long value) {
        return where(schema.id, "<>", value);
    }

    public LocalAssetThumbnail_Selector idIn(@NonNull Collection<Long> in) {
        return in(false, schema.id, in);
    }

    public LocalAssetThumbnail_Selector idNotIn(@NonNull Collection<Long> notIn) {
        return in(true, schema.id, notIn);
    }

    public final LocalAssetThumbnail_Selector idIn(@NonNull Long... in) {
        return idIn(Arrays.asList(in));
    }

    public final LocalAssetThumbnail_Selector idNotIn(@NonNull Long... notIn) {
        return idNotIn(Arrays.asList(notIn));
    }

    public LocalAssetThumbnail_Selector idLt(long value) {
        return where(schema.id, "<", value);
    }

    public LocalAssetThumbnail_Selector idLe(long value) {
        return where(schema.id, "<=", value);
    }

    public LocalAssetThumbnail_Selector idGt(long value) {
        return where(schema.id, ">", value);
    }

    public LocalAssetThumbnail_Selector idGe(long value) {
        return where(schema.id, ">=", value);
    }

    public LocalAssetThumbnail_Selector idBetween(long value1, long value2) {
        return whereBetween(schema.id, value1, value2);
    }


    //
    // Order By

    public LocalAssetThumbnail_Selector orderByLocalAssetIdAsc() {
        // Each order method passes the column's ascending or descending ordering term to the
        // inherited orderBy.
        return orderBy(schema.localAssetId.orderInAscending());
    }

    public LocalAssetThumbnail_Selector orderByLocalAssetIdDesc() {
        return orderBy(schema.localAssetId.orderInDescending());
    }

    public LocalAssetThumbnail_Selector orderByPageIndexAsc() {
        return orderBy(schema.pageIndex.orderInAscending());
    }

    public LocalAssetThumbnail_Selector orderByPageIndexDesc() {
        return orderBy(schema.pageIndex.orderInDescending());
    }

    public LocalAssetThumbnail_Selector orderByLastAccessedAtAsc() {
        // Sorting on lastAccessedAt orders by the stored serialized timestamp text, under the same
        // sort-order rule as the range conditions.
        return orderBy(schema.lastAccessedAt.orderInAscending());
    }

    public LocalAssetThumbnail_Selector orderByLastAccessedAtDesc() {
        return orderBy(schema.lastAccessedAt.orderInDescending());
    }

    public LocalAssetThumbnail_Selector orderByIdAsc() {
        return orderBy(schema.id.orderInAscending());
    }

    public LocalAssetThumbnail_Selector orderByIdDesc() {
        return orderBy(schema.id.orderInDescending());
    }


    //
    // Aggregating Methods

    @Nullable
    public Long minByLocalAssetId() {
        // buildCallExpr wraps the column in the named SQL function, so the query returns one
        // column such as MIN(localAssetId) over the selected rows.
        Cursor cursor = executeWithColumns(schema.localAssetId.buildCallExpr("MIN"));
        try {
            // An aggregate with no GROUP BY yields one row even when no rows match, so moveToFirst
            // lands on that row and its value is NULL in the empty case.
            cursor.moveToFirst();
            // NULL becomes a Java null rather than 0; otherwise the column's own getFromCursor
            // reads it, so the result keeps the column's type, here Long.
            return cursor.isNull(0) ? null : schema.localAssetId.getFromCursor(conn, cursor, 0);
        } finally {
            // Closes the cursor on both the return path and an exception path.
            cursor.close();
        }
    }
    @Nullable
    public Long maxByLocalAssetId() {
        Cursor cursor = executeWithColumns(schema.localAssetId.buildCallExpr("MAX"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : schema.localAssetId.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }
    @Nullable
    public Long sumByLocalAssetId() {
        Cursor cursor = executeWithColumns(schema.localAssetId.buildCallExpr("SUM"));
        try {
            cursor.moveToFirst();
            // SUM is read directly with getLong rather than through the column; values 3 and 4
            // give 7, and no matching rows give null.
            return cursor.isNull(0) ? null : cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }
    @Nullable
    public Double avgByLocalAssetId() {
        Cursor cursor = executeWithColumns(schema.localAssetId.buildCallExpr("AVG"));
        try {
            cursor.moveToFirst();
            // AVG can be fractional, so it is read with getDouble: localAssetId values 1 and 2
            // give 1.5.
            return cursor.isNull(0) ? null : cursor.getDouble(0);
        } finally {
            cursor.close();
        }
    }

    @Nullable
    public Integer minByPageIndex() {
        // MIN and MAX keep the column's type, so pageIndex results come back as Integer.
        Cursor cursor = executeWithColumns(schema.pageIndex.buildCallExpr("MIN"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : schema.pageIndex.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }
    @Nullable
    public Integer maxByPageIndex() {
        Cursor cursor = executeWithColumns(schema.pageIndex.buildCallExpr("MAX"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : schema.pageIndex.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }
    @Nullable
    public Long sumByPageIndex() {
        Cursor cursor = executeWithColumns(schema.pageIndex.buildCallExpr("SUM"));
        try {
            cursor.moveToFirst();
            // The sum of int pageIndex values is returned as Long, so a total past the int range,
            // such as two rows of 2,000,000,000, still fits.
            return cursor.isNull(0) ? null : cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }
    @Nullable
    public Double avgByPageIndex() {
        Cursor cursor = executeWithColumns(schema.pageIndex.buildCallExpr("AVG"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : cursor.getDouble(0);
        } finally {
            cursor.close();
        }
    }

    @Nullable
    public Long minByByteLength() {
        // byteLength has aggregates here but no condition or order methods; MIN and MAX read it
        // back as Long through its column.
        Cursor cursor = executeWithColumns(schema.byteLength.buildCallExpr("MIN"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : schema.byteLength.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }
    @Nullable
    public Long maxByByteLength() {
        Cursor cursor = executeWithColumns(schema.byteLength.buildCallExpr("MAX"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : schema.byteLength.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }
    @Nullable
    public Long sumByByteLength() {
        Cursor cursor = executeWithColumns(schema.byteLength.buildCallExpr("SUM"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }
    @Nullable
    public Double avgByByteLength() {
        Cursor cursor = executeWithColumns(schema.byteLength.buildCallExpr("AVG"));
        // Same null rule as the other averages: no matching rows give null, not 0.0.
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : cursor.getDouble(0);
        } finally {
            cursor.close();
        }
    }


}
