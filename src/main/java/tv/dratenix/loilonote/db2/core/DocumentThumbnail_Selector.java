/*
 * Builds filtered, ordered queries over DocumentThumbnail rows and runs single-value aggregate
 * queries on them, on top of Orma's Selector. Each filter method turns a typed Java value into a
 * column condition by calling the inherited where, in or whereBetween with a column object taken
 * from the schema field. Each filter returns a DocumentThumbnail_Selector, so calls can be
 * chained. Timestamp arguments pass through TypeAdapters.serializeSqlTimestamp first, so they are
 * compared as serialized values. The aggregate methods execute the selector with one MIN, MAX, SUM
 * or AVG column, convert the single result to a nullable boxed value, and close their cursor
 * before returning.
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
 * Typed query builder for one table. Every filter, ordering and aggregate reaches its column
 * through schema, so the schema supplied at construction decides which columns the generated SQL
 * names.
 */
@SuppressWarnings("all")
public class DocumentThumbnail_Selector
        extends Selector<DocumentThumbnail, DocumentThumbnail_Selector> {

    /**
     * Column descriptors for the table. It is final and set once in each constructor, and every
     * query method reads its column objects from it.
     */
    final DocumentThumbnail_Schema schema;

    /**
     * Starts a selector from a connection. The connection goes to the superclass, and the
     * aggregate methods later pass this.conn to getFromCursor.
     */
    public DocumentThumbnail_Selector(OrmaConnection conn,
            DocumentThumbnail_Schema schema) {
        super(conn);
        this.schema = schema;
    }

    /**
     * Copy constructor that takes the schema from the source selector instead of requiring it
     * again; clone depends on it.
     */
    public DocumentThumbnail_Selector(DocumentThumbnail_Selector another) {
        super(another);
        this.schema = another.getSchema();
    }

    /**
     * Builds a selector from a relation and reuses that relation's schema, so the selector names
     * the same columns as the relation it came from.
     */
    public DocumentThumbnail_Selector(DocumentThumbnail_Relation relation) {
        super(relation);
        this.schema = relation.getSchema();
    }

    /**
     * Goes through the copy constructor, so the copy holds the same schema instance as the
     * original.
     */
    @Override
    public DocumentThumbnail_Selector clone() {
        return new DocumentThumbnail_Selector(this);
    }

    @Override
    @NonNull
    public DocumentThumbnail_Schema getSchema() {
        return this.schema;
    }

    /**
     * Adds serverId = value. The long and int Eq, NotEq, Lt, Le, Gt and Ge methods in this class
     * all have this shape and differ only in the column and the SQL operator string passed to
     * where.
     */
    public DocumentThumbnail_Selector serverIdEq(long serverId) {
        return where(schema.serverId, "=", serverId);
    }

    public DocumentThumbnail_Selector serverIdNotEq(long serverId) {
        return where(schema.serverId, "<>", serverId);
    }

    /**
     * The boolean passed to in chooses the form of the condition: false gives IN and true gives
     * NOT IN, as the NotIn method below passes.
     */
    public DocumentThumbnail_Selector serverIdIn(@NonNull Collection<Long> serverId) {
        return in(false, schema.serverId, serverId);
    }

    public DocumentThumbnail_Selector serverIdNotIn(@NonNull Collection<Long> serverId) {
        return in(true, schema.serverId, serverId);
    }

    /**
     * The varargs form wraps the array with Arrays.asList and forwards to the Collection overload,
     * so serverIdIn(3L, 7L) behaves like serverIdIn(Arrays.asList(3L, 7L)). Because it is final,
     * the two forms cannot be made to differ by overriding.
     */
    public final DocumentThumbnail_Selector serverIdIn(@NonNull Long... serverId) {
        return this.serverIdIn(Arrays.asList(serverId));
    }

    public final DocumentThumbnail_Selector serverIdNotIn(@NonNull Long... serverId) {
        return this.serverIdNotIn(Arrays.asList(serverId));
    }

    public DocumentThumbnail_Selector serverIdLt(long serverId) {
        return where(schema.serverId, "<", serverId);
    }

    public DocumentThumbnail_Selector serverIdLe(long serverId) {
        return where(schema.serverId, "<=", serverId);
    }

    public DocumentThumbnail_Selector serverIdGt(long serverId) {
        return where(schema.serverId, ">", serverId);
    }

    public DocumentThumbnail_Selector serverIdGe(long serverId) {
        return where(schema.serverId, ">=", serverId);
    }

    /**
     * Passes the minimum and then the maximum to whereBetween in that order, so callers must keep
     * the lower bound first.
     */
    public DocumentThumbnail_Selector serverIdBetween(long minServerId, long maxServerId) {
        return whereBetween(schema.serverId, minServerId, maxServerId);
    }

    /**
     * remoteId gets the same comparison, IN and range filters as serverId, applied to its own
     * column.
     */
    public DocumentThumbnail_Selector remoteIdEq(long remoteId) {
        return where(schema.remoteId, "=", remoteId);
    }

    public DocumentThumbnail_Selector remoteIdNotEq(long remoteId) {
        return where(schema.remoteId, "<>", remoteId);
    }

    public DocumentThumbnail_Selector remoteIdIn(@NonNull Collection<Long> remoteId) {
        return in(false, schema.remoteId, remoteId);
    }

    public DocumentThumbnail_Selector remoteIdNotIn(@NonNull Collection<Long> remoteId) {
        return in(true, schema.remoteId, remoteId);
    }

    public final DocumentThumbnail_Selector remoteIdIn(@NonNull Long... remoteId) {
        return this.remoteIdIn(Arrays.asList(remoteId));
    }

    public final DocumentThumbnail_Selector remoteIdNotIn(@NonNull Long... remoteId) {
        return this.remoteIdNotIn(Arrays.asList(remoteId));
    }

    public DocumentThumbnail_Selector remoteIdLt(long remoteId) {
        return where(schema.remoteId, "<", remoteId);
    }

    public DocumentThumbnail_Selector remoteIdLe(long remoteId) {
        return where(schema.remoteId, "<=", remoteId);
    }

    public DocumentThumbnail_Selector remoteIdGt(long remoteId) {
        return where(schema.remoteId, ">", remoteId);
    }

    public DocumentThumbnail_Selector remoteIdGe(long remoteId) {
        return where(schema.remoteId, ">=", remoteId);
    }

    public DocumentThumbnail_Selector remoteIdBetween(long minRemoteId, long maxRemoteId) {
        return whereBetween(schema.remoteId, minRemoteId, maxRemoteId);
    }

    /**
     * pageIndex filters take int values. The IN forms accept Integer collections or varargs.
     */
    public DocumentThumbnail_Selector pageIndexEq(int pageIndex) {
        return where(schema.pageIndex, "=", pageIndex);
    }

    public DocumentThumbnail_Selector pageIndexNotEq(int pageIndex) {
        return where(schema.pageIndex, "<>", pageIndex);
    }

    public DocumentThumbnail_Selector pageIndexIn(@NonNull Collection<Integer> pageIndex) {
        return in(false, schema.pageIndex, pageIndex);
    }

    public DocumentThumbnail_Selector pageIndexNotIn(@NonNull Collection<Integer> pageIndex) {
        return in(true, schema.pageIndex, pageIndex);
    }

    public final DocumentThumbnail_Selector pageIndexIn(@NonNull Integer... pageIndex) {
        return this.pageIndexIn(Arrays.asList(pageIndex));
    }

    public final DocumentThumbnail_Selector pageIndexNotIn(@NonNull Integer... pageIndex) {
        return this.pageIndexNotIn(Arrays.asList(pageIndex));
    }

    public DocumentThumbnail_Selector pageIndexLt(int pageIndex) {
        return where(schema.pageIndex, "<", pageIndex);
    }

    public DocumentThumbnail_Selector pageIndexLe(int pageIndex) {
        return where(schema.pageIndex, "<=", pageIndex);
    }

    public DocumentThumbnail_Selector pageIndexGt(int pageIndex) {
        return where(schema.pageIndex, ">", pageIndex);
    }

    public DocumentThumbnail_Selector pageIndexGe(int pageIndex) {
        return where(schema.pageIndex, ">=", pageIndex);
    }

    public DocumentThumbnail_Selector pageIndexBetween(int minPageIndex, int maxPageIndex) {
        return whereBetween(schema.pageIndex, minPageIndex, maxPageIndex);
    }

    public DocumentThumbnail_Selector lastAccessedAtEq(@NonNull Timestamp lastAccessedAt) {
        return where(schema.lastAccessedAt, "=", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    public DocumentThumbnail_Selector lastAccessedAtNotEq(@NonNull Timestamp lastAccessedAt) {
        return where(schema.lastAccessedAt, "<>", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    public DocumentThumbnail_Selector lastAccessedAtIn(@NonNull Collection<Timestamp> lastAccessedAt) {
        // The Func1 converts each Timestamp in the collection to its serialized String before in
        // builds the list, so every element takes the same form as the single-value comparisons.
        return in(false, schema.lastAccessedAt, lastAccessedAt, new Func1<Timestamp, String>() {
            @Override
            public String call(Timestamp value) {
                return TypeAdapters.serializeSqlTimestamp(value);
            }
        });
    }

    /**
     * Uses the same per-element conversion as lastAccessedAtIn, with true selecting NOT IN.
     */
    public DocumentThumbnail_Selector lastAccessedAtNotIn(@NonNull Collection<Timestamp> lastAccessedAt) {
        return in(true, schema.lastAccessedAt, lastAccessedAt, new Func1<Timestamp, String>() {
            @Override
            public String call(Timestamp value) {
                return TypeAdapters.serializeSqlTimestamp(value);
            }
        });
    }

    public final DocumentThumbnail_Selector lastAccessedAtIn(@NonNull Timestamp... lastAccessedAt) {
        return this.lastAccessedAtIn(Arrays.asList(lastAccessedAt));
    }

    public final DocumentThumbnail_Selector lastAccessedAtNotIn(@NonNull Timestamp... lastAccessedAt) {
        return this.lastAccessedAtNotIn(Arrays.asList(lastAccessedAt));
    }

    /**
     * Ordering comparisons on timestamps also go through the serializer, so Lt, Le, Gt and Ge
     * follow the ordering of the serialized values.
     */
    public DocumentThumbnail_Selector lastAccessedAtLt(@NonNull Timestamp lastAccessedAt) {
        return where(schema.lastAccessedAt, "<", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    public DocumentThumbnail_Selector lastAccessedAtLe(@NonNull Timestamp lastAccessedAt) {
        return where(schema.lastAccessedAt, "<=", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    public DocumentThumbnail_Selector lastAccessedAtGt(@NonNull Timestamp lastAccessedAt) {
        return where(schema.lastAccessedAt, ">", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    public DocumentThumbnail_Selector lastAccessedAtGe(@NonNull Timestamp lastAccessedAt) {
        return where(schema.lastAccessedAt, ">=", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    /**
     * Filters on the id column, built the same way as the serverId filters.
     */
    public DocumentThumbnail_Selector idEq(long id) {
        return where(schema.id, "=", id);
    }

    public DocumentThumbnail_Selector idNotEq(long id) {
        return where(schema.id, "<>", id);
    }

    public DocumentThumbnail_Selector idIn(@NonNull Collection<Long> id) {
        return in(false, schema.id, id);
    }

    public DocumentThumbnail_Selector idNotIn(@NonNull Collection<Long> id) {
        return in(true, schema.id, id);
    }

    public final DocumentThumbnail_Selector idIn(@NonNull Long... id) {
        return this.idIn(Arrays.asList(id));
    }

    public final DocumentThumbnail_Selector idNotIn(@NonNull Long... id) {
        return this.idNotIn(Arrays.asList(id));
    }

    public DocumentThumbnail_Selector idLt(long id) {
        return where(schema.id, "<", id);
    }

    public DocumentThumbnail_Selector idLe(long id) {
        return where(schema.id, "<=", id);
    }

    public DocumentThumbnail_Selector idGt(long id) {
        return where(schema.id, ">", id);
    }

    public DocumentThumbnail_Selector idGe(long id) {
        return where(schema.id, ">=", id);
    }

    public DocumentThumbnail_Selector idBetween(long minId, long maxId) {
        return whereBetween(schema.id, minId, maxId);
    }

    /**
     * Each orderBy method passes one ascending or descending term, built by the column object, to
     * the inherited orderBy.
     */
    public DocumentThumbnail_Selector orderByServerIdAsc() {
        return orderBy(schema.serverId.orderInAscending());
    }

    public DocumentThumbnail_Selector orderByServerIdDesc() {
        return orderBy(schema.serverId.orderInDescending());
    }

    public DocumentThumbnail_Selector orderByRemoteIdAsc() {
        return orderBy(schema.remoteId.orderInAscending());
    }

    public DocumentThumbnail_Selector orderByRemoteIdDesc() {
        return orderBy(schema.remoteId.orderInDescending());
    }

    public DocumentThumbnail_Selector orderByPageIndexAsc() {
        return orderBy(schema.pageIndex.orderInAscending());
    }

    public DocumentThumbnail_Selector orderByPageIndexDesc() {
        return orderBy(schema.pageIndex.orderInDescending());
    }

    public DocumentThumbnail_Selector orderByLastAccessedAtAsc() {
        return orderBy(schema.lastAccessedAt.orderInAscending());
    }

    public DocumentThumbnail_Selector orderByLastAccessedAtDesc() {
        return orderBy(schema.lastAccessedAt.orderInDescending());
    }

    public DocumentThumbnail_Selector orderByIdAsc() {
        return orderBy(schema.id.orderInAscending());
    }

    public DocumentThumbnail_Selector orderByIdDesc() {
        return orderBy(schema.id.orderInDescending());
    }

    /**
     * Runs the selector with a single MIN(serverId) column. An SQL aggregate without GROUP BY
     * returns exactly one row even when no rows match, so moveToFirst has a row to land on. On an
     * empty match that row holds NULL, which becomes a null return. The value is read through the
     * column's getFromCursor so it comes back as the column's Java type, and finally closes the
     * cursor on both success and exception.
     */
    @Nullable
    public Long minByServerId() {
        Cursor cursor = executeWithColumns(schema.serverId.buildCallExpr("MIN"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : schema.serverId.getFromCursor(this.conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Largest serverId among the selected rows, or null when none match. It uses the same
     * single-row handling as minByServerId.
     */
    @Nullable
    public Long maxByServerId() {
        Cursor cursor = executeWithColumns(schema.serverId.buildCallExpr("MAX"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : schema.serverId.getFromCursor(this.conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    /**
     * SUM and AVG read the raw cursor value instead of using getFromCursor: SUM as a long and AVG
     * as a double, because an average of whole numbers can be fractional. For example, serverIds 1
     * and 2 give SUM 3 and AVG 1.5. An empty selection yields null, not 0.
     */
    @Nullable
    public Long sumByServerId() {
        Cursor cursor = executeWithColumns(schema.serverId.buildCallExpr("SUM"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    @Nullable
    public Double avgByServerId() {
        Cursor cursor = executeWithColumns(schema.serverId.buildCallExpr("AVG"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : cursor.getDouble(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * remoteId aggregates mirror the serverId ones: MIN and MAX go through the column's
     * getFromCursor, and SUM and AVG read the raw long or double.
     */
    @Nullable
    public Long minByRemoteId() {
        Cursor cursor = executeWithColumns(schema.remoteId.buildCallExpr("MIN"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : schema.remoteId.getFromCursor(this.conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    @Nullable
    public Long maxByRemoteId() {
        Cursor cursor = executeWithColumns(schema.remoteId.buildCallExpr("MAX"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : schema.remoteId.getFromCursor(this.conn, cursor, 0);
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
     * Minimum and maximum come back as Integer to match the column, while sumByPageIndex returns
     * Long. For example, three rows each with pageIndex 2000000000 sum to 6000000000, which is
     * beyond int range.
     */
    @Nullable
    public Integer minByPageIndex() {
        Cursor cursor = executeWithColumns(schema.pageIndex.buildCallExpr("MIN"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : schema.pageIndex.getFromCursor(this.conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    @Nullable
    public Integer maxByPageIndex() {
        Cursor cursor = executeWithColumns(schema.pageIndex.buildCallExpr("MAX"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : schema.pageIndex.getFromCursor(this.conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads the total with getLong, so sums past the int range still fit the returned Long.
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
     * Average page index as a double. For example, pages 0, 1 and 2 give 1.0, and pages 0 and 1
     * give 0.5.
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
     * This class offers only aggregates for generation and byteLength. To narrow them, add
     * conditions on serverId, remoteId, pageIndex, lastAccessedAt or id before calling.
     */
    @Nullable
    public Long minByGeneration() {
        Cursor cursor = executeWithColumns(schema.generation.buildCallExpr("MIN"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : schema.generation.getFromCursor(this.conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    @Nullable
    public Long maxByGeneration() {
        Cursor cursor = executeWithColumns(schema.generation.buildCallExpr("MAX"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : schema.generation.getFromCursor(this.conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Total generation read with getLong. An empty selection returns null rather than 0, so
     * callers that want zero must map null themselves.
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
     * Smallest byteLength among the selected rows, converted by the column's getFromCursor, or
     * null when no rows match.
     */
    @Nullable
    public Long minByByteLength() {
        Cursor cursor = executeWithColumns(schema.byteLength.buildCallExpr("MIN"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : schema.byteLength.getFromCursor(this.conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Largest byteLength among the selected rows, or null when the selection is empty.
     */
    @Nullable
    public Long maxByByteLength() {
        Cursor cursor = executeWithColumns(schema.byteLength.buildCallExpr("MAX"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : schema.byteLength.getFromCursor(this.conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Total byteLength of the selected rows. For example, rows of 100 and 250 give 350, and the
     * result is null when nothing matches.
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
     * Mean byteLength as a double. For example, rows of 100 and 250 give 175.0. The cursor is
     * closed in finally even if reading fails.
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
