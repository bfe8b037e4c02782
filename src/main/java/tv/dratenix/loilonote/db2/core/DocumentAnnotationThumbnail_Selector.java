/*
 * Builds filtered, ordered SELECT queries over DocumentAnnotationThumbnail rows and runs aggregate
 * queries over them. Callers chain condition methods (equality, range, IN lists) and ordering
 * methods. Every one of these hands a column from the shared schema to the base Selector's where,
 * in, whereBetween or orderBy helper. Timestamp values are first passed through
 * TypeAdapters.serializeSqlTimestamp, so the database compares them in their serialized form. The
 * min, max, sum and avg methods run a single-column aggregate over the rows matched so far, read
 * the one result row, close the cursor, and return null when SQL yields NULL.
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
 * A helper class for building a SELECT query of the 'DocumentAnnotationThumbnail' model.
 */
public class DocumentAnnotationThumbnail_Selector extends Selector<DocumentAnnotationThumbnail, DocumentAnnotationThumbnail_Selector> {
    /**
     * Column set for the model, shared by all copies of this selector. Every condition, ordering
     * and aggregate method reads its column objects from here.
     */
    final DocumentAnnotationThumbnail_Schema schema;

    /**
     * Starts a fresh selector on the given connection. The schema passed in fixes which columns
     * the builder methods below can refer to.
     */
    public DocumentAnnotationThumbnail_Selector(OrmaConnection conn, DocumentAnnotationThumbnail_Schema schema) {
        super(conn);
        this.schema = schema;
    }

    /**
     * Copy constructor used by clone. The base constructor receives the source selector, and the
     * schema is taken from it, so the copy targets the same columns as the original.
     */
    public DocumentAnnotationThumbnail_Selector(DocumentAnnotationThumbnail_Selector selector) {
        super(selector);
        this.schema = selector.getSchema();
    }

    /**
     * Builds a selector from a relation, reusing the relation's schema so column references stay
     * consistent between the two builders.
     */
    public DocumentAnnotationThumbnail_Selector(DocumentAnnotationThumbnail_Relation relation) {
        super(relation);
        this.schema = relation.getSchema();
    }

    /**
     * Delegates to the copy constructor, so the clone has the same schema as this selector and
     * whatever state the base copy constructor carries over.
     */
    @Override
    public DocumentAnnotationThumbnail_Selector clone() {
        return new DocumentAnnotationThumbnail_Selector(this);
    }

    /**
     * Overridden with the concrete schema type so that callers and the base class get the typed
     * column set without a cast.
     */
    @NonNull
    @Override
    public DocumentAnnotationThumbnail_Schema getSchema() {
        return schema;
    }

    /**
     * Each comparison method passes the column, an SQL operator string and the raw value to where.
     * For example, serverIdEq(5) adds a condition equivalent to serverId = 5, and the method
     * returns the selector so calls can be chained.
     */
    public DocumentAnnotationThumbnail_Selector serverIdEq(long value) {
        return where(schema.serverId, "=", value);
    }

    public DocumentAnnotationThumbnail_Selector serverIdNotEq(long value) {
        return where(schema.serverId, "<>", value);
    }

    /**
     * The boolean passed to in selects the form: false produces IN and true produces NOT IN.
     * Values are passed through without conversion because the column holds plain numbers.
     */
    public DocumentAnnotationThumbnail_Selector serverIdIn(@NonNull Collection<Long> c) {
        return in(false, schema.serverId, c);
    }

    public DocumentAnnotationThumbnail_Selector serverIdNotIn(@NonNull Collection<Long> c) {
        return in(true, schema.serverId, c);
    }

    /**
     * The varargs form wraps the array with Arrays.asList and reuses the Collection overload.
     * Calling serverIdIn(1L, 2L) therefore behaves exactly like serverIdIn of a two-element list.
     */
    public final DocumentAnnotationThumbnail_Selector serverIdIn(@NonNull Long... values) {
        return serverIdIn(Arrays.asList(values));
    }

    public final DocumentAnnotationThumbnail_Selector serverIdNotIn(@NonNull Long... values) {
        return serverIdNotIn(Arrays.asList(values));
    }

    public DocumentAnnotationThumbnail_Selector serverIdLt(long value) {
        return where(schema.serverId, "<", value);
    }

    public DocumentAnnotationThumbnail_Selector serverIdLe(long value) {
        return where(schema.serverId, "<=", value);
    }

    public DocumentAnnotationThumbnail_Selector serverIdGt(long value) {
        return where(schema.serverId, ">", value);
    }

    public DocumentAnnotationThumbnail_Selector serverIdGe(long value) {
        return where(schema.serverId, ">=", value);
    }

    /**
     * whereBetween applies an SQL BETWEEN range, which includes both bounds. For example,
     * serverIdBetween(10, 20) keeps rows with 10 and 20, while a start above the end matches
     * nothing.
     */
    public DocumentAnnotationThumbnail_Selector serverIdBetween(long start, long end) {
        return whereBetween(schema.serverId, start, end);
    }
    /**
     * The remoteId conditions follow the same pattern as serverId: the operator string is
     * forwarded to where and the long value is used unchanged.
     */
    public DocumentAnnotationThumbnail_Selector remoteIdEq(long value) {
        return where(schema.remoteId, "=", value);
    }

    public DocumentAnnotationThumbnail_Selector remoteIdNotEq(long value) {
        return where(schema.remoteId, "<>", value);
    }

    public DocumentAnnotationThumbnail_Selector remoteIdIn(@NonNull Collection<Long> c) {
        return in(false, schema.remoteId, c);
    }

    public DocumentAnnotationThumbnail_Selector remoteIdNotIn(@NonNull Collection<Long> c) {
        return in(true, schema.remoteId, c);
    }

    public final DocumentAnnotationThumbnail_Selector remoteIdIn(@NonNull Long... values) {
        return remoteIdIn(Arrays.asList(values));
    }

    public final DocumentAnnotationThumbnail_Selector remoteIdNotIn(@NonNull Long... values) {
        return remoteIdNotIn(Arrays.asList(values));
    }

    public DocumentAnnotationThumbnail_Selector remoteIdLt(long value) {
        return where(schema.remoteId, "<", value);
    }

    public DocumentAnnotationThumbnail_Selector remoteIdLe(long value) {
        return where(schema.remoteId, "<=", value);
    }

    public DocumentAnnotationThumbnail_Selector remoteIdGt(long value) {
        return where(schema.remoteId, ">", value);
    }

    public DocumentAnnotationThumbnail_Selector remoteIdGe(long value) {
        return where(schema.remoteId, ">=", value);
    }

    public DocumentAnnotationThumbnail_Selector remoteIdBetween(long start, long end) {
        return whereBetween(schema.remoteId, start, end);
    }
    /**
     * The pageIndex conditions take int values and build the same operator-based where clauses as
     * the long columns above.
     */
    public DocumentAnnotationThumbnail_Selector pageIndexEq(int value) {
        return where(schema.pageIndex, "=", value);
    }

    public DocumentAnnotationThumbnail_Selector pageIndexNotEq(int value) {
        return where(schema.pageIndex, "<>", value);
    }

    /**
     * The pageIndex lists are Integer collections, because boxed values are needed for the IN
     * list. A null element cannot be unboxed into a page number.
     */
    public DocumentAnnotationThumbnail_Selector pageIndexIn(@NonNull Collection<Integer> c) {
        return in(false, schema.pageIndex, c);
    }

    public DocumentAnnotationThumbnail_Selector pageIndexNotIn(@NonNull Collection<Integer> c) {
        return in(true, schema.pageIndex, c);
    }

    public final DocumentAnnotationThumbnail_Selector pageIndexIn(@NonNull Integer... values) {
        return pageIndexIn(Arrays.asList(values));
    }

    public final DocumentAnnotationThumbnail_Selector pageIndexNotIn(@NonNull Integer... values) {
        return pageIndexNotIn(Arrays.asList(values));
    }

    public DocumentAnnotationThumbnail_Selector pageIndexLt(int value) {
        return where(schema.pageIndex, "<", value);
    }

    public DocumentAnnotationThumbnail_Selector pageIndexLe(int value) {
        return where(schema.pageIndex, "<=", value);
    }

    public DocumentAnnotationThumbnail_Selector pageIndexGt(int value) {
        return where(schema.pageIndex, ">", value);
    }

    public DocumentAnnotationThumbnail_Selector pageIndexGe(int value) {
        return where(schema.pageIndex, ">=", value);
    }

    /**
     * Inclusive range on the page index. For example, pageIndexBetween(0, 2) matches pages 0, 1
     * and 2.
     */
    public DocumentAnnotationThumbnail_Selector pageIndexBetween(int start, int end) {
        return whereBetween(schema.pageIndex, start, end);
    }
    /**
     * Timestamp conditions do not compare the Java object directly. The value is first converted
     * by serializeSqlTimestamp, so it has the same stored form as the column values it is compared
     * against.
     */
    public DocumentAnnotationThumbnail_Selector lastAccessedAtEq(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, "=", TypeAdapters.serializeSqlTimestamp(value));
    }

    public DocumentAnnotationThumbnail_Selector lastAccessedAtNotEq(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, "<>", TypeAdapters.serializeSqlTimestamp(value));
    }

    /**
     * The collection variants hand in a Func1 converter, so each element of the list is serialized
     * the same way as in the single-value comparisons before it goes into the IN list.
     */
    public DocumentAnnotationThumbnail_Selector lastAccessedAtIn(@NonNull Collection<Timestamp> c) {
        return in(false, schema.lastAccessedAt, c,
            new Func1<Timestamp, String>() {
                @Override
                public String call(Timestamp v) {
                    return TypeAdapters.serializeSqlTimestamp(v);
                }
            });
    }

    /**
     * NOT IN counterpart of lastAccessedAtIn. It uses the same per-element serialization, so
     * excluded values match the stored form.
     */
    public DocumentAnnotationThumbnail_Selector lastAccessedAtNotIn(@NonNull Collection<Timestamp> c) {
        return in(true, schema.lastAccessedAt, c,
            new Func1<Timestamp, String>() {
                @Override
                public String call(Timestamp v) {
                    return TypeAdapters.serializeSqlTimestamp(v);
                }
            });
    }

    /**
     * The varargs overload wraps the array and defers to the collection form, which applies the
     * per-element conversion.
     */
    public final DocumentAnnotationThumbnail_Selector lastAccessedAtIn(@NonNull Timestamp... values) {
        return lastAccessedAtIn(Arrays.asList(values));
    }

    public final DocumentAnnotationThumbnail_Selector lastAccessedAtNotIn(@NonNull Timestamp... values) {
        return lastAccessedAtNotIn(Arrays.asList(values));
    }

    /**
     * Ordering comparisons act on the serialized values. Less-than and greater-than follow time
     * order only if the stored form sorts the same way as the timestamps it encodes.
     */
    public DocumentAnnotationThumbnail_Selector lastAccessedAtLt(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, "<", TypeAdapters.serializeSqlTimestamp(value));
    }

    public DocumentAnnotationThumbnail_Selector lastAccessedAtLe(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, "<=", TypeAdapters.serializeSqlTimestamp(value));
    }

    public DocumentAnnotationThumbnail_Selector lastAccessedAtGt(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, ">", TypeAdapters.serializeSqlTimestamp(value));
    }

    public DocumentAnnotationThumbnail_Selector lastAccessedAtGe(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, ">=", TypeAdapters.serializeSqlTimestamp(value));
    }

    /**
     * The id conditions use the same where, in and whereBetween helpers as the other long columns.
     */
    public DocumentAnnotationThumbnail_Selector idEq(long value) {
        return where(schema.id, "=", value);
    }

    public DocumentAnnotationThumbnail_Selector idNotEq(long value) {
        return where(schema.id, "<>", value);
    }

    /**
     * IN form for ids, with the false flag. A list such as idIn(3L, 7L) restricts the query to
     * those two ids.
     */
    public DocumentAnnotationThumbnail_Selector idIn(@NonNull Collection<Long> c) {
        return in(false, schema.id, c);
    }

    public DocumentAnnotationThumbnail_Selector idNotIn(@NonNull Collection<Long> c) {
        return in(true, schema.id, c);
    }

    public final DocumentAnnotationThumbnail_Selector idIn(@NonNull Long... values) {
        return idIn(Arrays.asList(values));
    }

    public final DocumentAnnotationThumbnail_Selector idNotIn(@NonNull Long... values) {
        return idNotIn(Arrays.asList(values));
    }

    public DocumentAnnotationThumbnail_Selector idLt(long value) {
        return where(schema.id, "<", value);
    }

    public DocumentAnnotationThumbnail_Selector idLe(long value) {
        return where(schema.id, "<=", value);
    }

    public DocumentAnnotationThumbnail_Selector idGt(long value) {
        return where(schema.id, ">", value);
    }

    public DocumentAnnotationThumbnail_Selector idGe(long value) {
        return where(schema.id, ">=", value);
    }

    /**
     * Inclusive id range. For example, idBetween(1, 1) is equivalent to idEq(1).
     */
    public DocumentAnnotationThumbnail_Selector idBetween(long start, long end) {
        return whereBetween(schema.id, start, end);
    }
    /**
     * Each ordering method hands orderBy the term built by the column's orderInAscending or
     * orderInDescending and returns the selector for further chaining.
     */
    public DocumentAnnotationThumbnail_Selector orderByServerIdAsc() {
        return orderBy(schema.serverId.orderInAscending());
    }

    public DocumentAnnotationThumbnail_Selector orderByServerIdDesc() {
        return orderBy(schema.serverId.orderInDescending());
    }
    public DocumentAnnotationThumbnail_Selector orderByRemoteIdAsc() {
        return orderBy(schema.remoteId.orderInAscending());
    }

    public DocumentAnnotationThumbnail_Selector orderByRemoteIdDesc() {
        return orderBy(schema.remoteId.orderInDescending());
    }
    public DocumentAnnotationThumbnail_Selector orderByPageIndexAsc() {
        return orderBy(schema.pageIndex.orderInAscending());
    }

    public DocumentAnnotationThumbnail_Selector orderByPageIndexDesc() {
        return orderBy(schema.pageIndex.orderInDescending());
    }
    /**
     * Orders by lastAccessedAt in its serialized form, as with the timestamp comparisons above.
     */
    public DocumentAnnotationThumbnail_Selector orderByLastAccessedAtAsc() {
        return orderBy(schema.lastAccessedAt.orderInAscending());
    }

    public DocumentAnnotationThumbnail_Selector orderByLastAccessedAtDesc() {
        return orderBy(schema.lastAccessedAt.orderInDescending());
    }
    /**
     * Ordering by id gives a sequence fixed by the id values alone.
     */
    public DocumentAnnotationThumbnail_Selector orderByIdAsc() {
        return orderBy(schema.id.orderInAscending());
    }

    public DocumentAnnotationThumbnail_Selector orderByIdDesc() {
        return orderBy(schema.id.orderInDescending());
    }
    /**
     * Runs MIN over serverId for the rows matched by this selector's conditions. SQL returns NULL
     * when no row matches, and the method maps that to null instead of a number.
     */
    @Nullable
    public Long minByServerId() {
        // executeWithColumns replaces the selected columns with this single aggregate expression,
        // so the result has exactly one column, read at index 0.
        Cursor cursor = executeWithColumns(schema.serverId.buildCallExpr("MIN"));
        try {
            // An aggregate without GROUP BY yields exactly one row even for an empty match, so
            // moving to the first row lands on the result.
            cursor.moveToFirst();
            // The NULL check must come before the read: reading a NULL as a long would give 0 and
            // hide the empty case. getFromCursor decodes the value the way the column type
            // defines.
            return cursor.isNull(0) ? null : schema.serverId.getFromCursor(conn, cursor, 0);
        } finally {
            // Closing in finally releases the cursor whether reading succeeds or throws.
            cursor.close();
        }
    }

    /**
     * Same flow as minByServerId with MAX. For example, rows with serverId 4 and 9 give 9.
     */
    @Nullable
    public Long maxByServerId() {
        Cursor cursor = executeWithColumns(schema.serverId.buildCallExpr("MAX"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : schema.serverId.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    /**
     * SUM is read with getLong instead of the column decoder, because a sum is a plain number and
     * not a column value. In SQLite, an integer sum that overflows the 64-bit range raises an
     * error instead of wrapping.
     */
    @Nullable
    public Long sumByServerId() {
        Cursor cursor = executeWithColumns(schema.serverId.buildCallExpr("SUM"));
        try {
            cursor.moveToFirst();
            // Returns null when no rows match, since SQL SUM over an empty set is NULL and not 0.
            return cursor.isNull(0) ? null : cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * AVG is read as a double because an average of whole numbers can be fractional. For example,
     * serverId values 1 and 2 give 1.5.
     */
    @Nullable
    public Double avgByServerId() {
        Cursor cursor = executeWithColumns(schema.serverId.buildCallExpr("AVG"));
        try {
            cursor.moveToFirst();
            // As with the other aggregates, an empty match returns null instead of 0.0.
            return cursor.isNull(0) ? null : cursor.getDouble(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * The remoteId aggregates repeat the serverId pattern: MIN and MAX are decoded through the
     * column, SUM is read as a long and AVG as a double.
     */
    @Nullable
    public Long minByRemoteId() {
        Cursor cursor = executeWithColumns(schema.remoteId.buildCallExpr("MIN"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : schema.remoteId.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    @Nullable
    public Long maxByRemoteId() {
        Cursor cursor = executeWithColumns(schema.remoteId.buildCallExpr("MAX"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : schema.remoteId.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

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

    /**
     * MIN over pageIndex, decoded through the column's getFromCursor as an Integer.
     */
    @Nullable
    public Integer minByPageIndex() {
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

    /**
     * Although pageIndex is an int column, the sum is returned as a Long, so totals above the int
     * range are still represented.
     */
    @Nullable
    public Long sumByPageIndex() {
        Cursor cursor = executeWithColumns(schema.pageIndex.buildCallExpr("SUM"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Average page index as a double. For example, pages 0, 1 and 3 give about 1.33.
     */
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

    /**
     * The generation column can be aggregated here, but this selector has no condition or ordering
     * methods for it. Filtering has to use the other columns.
     */
    @Nullable
    public Long minByGeneration() {
        Cursor cursor = executeWithColumns(schema.generation.buildCallExpr("MIN"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : schema.generation.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    @Nullable
    public Long maxByGeneration() {
        Cursor cursor = executeWithColumns(schema.generation.buildCallExpr("MAX"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : schema.generation.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Sum of generation values over the matched rows, or null when none match.
     */
    @Nullable
    public Long sumByGeneration() {
        Cursor cursor = executeWithColumns(schema.generation.buildCallExpr("SUM"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    @Nullable
    public Double avgByGeneration() {
        Cursor cursor = executeWithColumns(schema.generation.buildCallExpr("AVG"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : cursor.getDouble(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * byteLength aggregates follow the same rules. MIN and MAX go through the column decoder and
     * return null for an empty match.
     */
    @Nullable
    public Long minByByteLength() {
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

    /**
     * Total byteLength of the matched rows as a long. For example, rows of 100 and 250 give 350.
     * The result is null when nothing matches.
     */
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

    /**
     * Mean byteLength as a double. For example, 100 and 250 give 175.0. With no matching rows the
     * result is null.
     */
    @Nullable
    public Double avgByByteLength() {
        Cursor cursor = executeWithColumns(schema.byteLength.buildCallExpr("AVG"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : cursor.getDouble(0);
        } finally {
            cursor.close();
        }
    }

}
