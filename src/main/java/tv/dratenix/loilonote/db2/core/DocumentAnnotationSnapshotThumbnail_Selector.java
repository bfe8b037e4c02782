/*
 * A query builder for DocumentAnnotationSnapshotThumbnail rows on top of Orma's Selector. It turns
 * typed Java values into SQL conditions, orderings and single-value aggregate queries over the
 * columns described by a shared DocumentAnnotationSnapshotThumbnail_Schema. Condition and ordering
 * methods hand a column from that schema to the inherited where, whereBetween, in or orderBy and
 * return the selector, so calls can be chained before the query runs. Timestamp arguments are
 * first serialized through TypeAdapters. Aggregate methods run the query at once and return a
 * boxed value, or null when the database yields NULL.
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
 * Query builder.
 */
public class DocumentAnnotationSnapshotThumbnail_Selector extends Selector<DocumentAnnotationSnapshotThumbnail, DocumentAnnotationSnapshotThumbnail_Selector> {
    /**
     * Column definitions used by every builder below; each constructor sets it exactly once, so
     * all conditions and aggregates refer to the same schema object.
     */
    final DocumentAnnotationSnapshotThumbnail_Schema schema;

    /**
     * Builds a selector bound to an open connection; the connection later backs executeWithColumns
     * and the getFromCursor conversions in the aggregates.
     */
    public DocumentAnnotationSnapshotThumbnail_Selector(OrmaConnection conn, DocumentAnnotationSnapshotThumbnail_Schema schema) {
        super(conn);
        this.schema = schema;
    }

    /**
     * Copy constructor: the schema comes from the source selector's getSchema, and the inherited
     * state is handled by the parent's copy constructor.
     */
    public DocumentAnnotationSnapshotThumbnail_Selector(DocumentAnnotationSnapshotThumbnail_Selector query) {
        super(query);
        this.schema = query.getSchema();
    }

    /**
     * Starts a selector from a relation and reuses that relation's schema, so conditions added
     * here use the same column objects as the relation.
     */
    public DocumentAnnotationSnapshotThumbnail_Selector(DocumentAnnotationSnapshotThumbnail_Relation relation) {
        super(relation);
        this.schema = relation.getSchema();
    }

    /**
     * Returns a new selector object made by the copy constructor, so a base query can be branched
     * and each branch chained on its own.
     */
    @Override
    public DocumentAnnotationSnapshotThumbnail_Selector clone() {
        return new DocumentAnnotationSnapshotThumbnail_Selector(this);
    }

    /**
     * Never null, because every constructor assigns the field from a schema argument or from
     * another object's getSchema.
     */
    @Override
    @NonNull
    public DocumentAnnotationSnapshotThumbnail_Schema getSchema() {
        return schema;
    }

    /**
     * Adds the condition serverId = value; for example serverIdEq(7) matches only rows whose
     * serverId is 7.
     */
    public DocumentAnnotationSnapshotThumbnail_Selector serverIdEq(long serverId) {
        return where(schema.serverId, "=", serverId);
    }

    public DocumentAnnotationSnapshotThumbnail_Selector serverIdNotEq(long serverId) {
        return where(schema.serverId, "<>", serverId);
    }

    /**
     * The first argument of the inherited in is a negation flag: false here gives a plain IN test
     * over the collection, and the NotIn variant below passes true.
     */
    public DocumentAnnotationSnapshotThumbnail_Selector serverIdIn(@NonNull Collection<Long> serverIds) {
        return in(false, schema.serverId, serverIds);
    }

    /**
     * Same as serverIdIn but with the flag set to true, so rows whose serverId is in the
     * collection are excluded.
     */
    public DocumentAnnotationSnapshotThumbnail_Selector serverIdNotIn(@NonNull Collection<Long> serverIds) {
        return in(true, schema.serverId, serverIds);
    }

    /**
     * Varargs convenience that wraps the array with Arrays.asList and delegates; being final, it
     * always goes through the Collection overload, so changing that overload changes both.
     */
    public final DocumentAnnotationSnapshotThumbnail_Selector serverIdIn(@NonNull Long... serverIds) {
        return serverIdIn(Arrays.asList(serverIds));
    }

    public final DocumentAnnotationSnapshotThumbnail_Selector serverIdNotIn(@NonNull Long... serverIds) {
        return serverIdNotIn(Arrays.asList(serverIds));
    }

    public DocumentAnnotationSnapshotThumbnail_Selector serverIdLt(long serverId) {
        return where(schema.serverId, "<", serverId);
    }

    public DocumentAnnotationSnapshotThumbnail_Selector serverIdLe(long serverId) {
        return where(schema.serverId, "<=", serverId);
    }

    public DocumentAnnotationSnapshotThumbnail_Selector serverIdGt(long serverId) {
        return where(schema.serverId, ">", serverId);
    }

    public DocumentAnnotationSnapshotThumbnail_Selector serverIdGe(long serverId) {
        return where(schema.serverId, ">=", serverId);
    }

    /**
     * Range test through whereBetween; SQL BETWEEN includes both ends, so serverIdBetween(10, 12)
     * matches 10, 11 and 12, and a from greater than to matches nothing.
     */
    public DocumentAnnotationSnapshotThumbnail_Selector serverIdBetween(long from, long to) {
        return whereBetween(schema.serverId, from, to);
    }

    /**
     * The remoteId methods mirror the serverId group one for one, with the same operators and the
     * same negation flag on in.
     */
    public DocumentAnnotationSnapshotThumbnail_Selector remoteIdEq(long remoteId) {
        return where(schema.remoteId, "=", remoteId);
    }

    public DocumentAnnotationSnapshotThumbnail_Selector remoteIdNotEq(long remoteId) {
        return where(schema.remoteId, "<>", remoteId);
    }

    public DocumentAnnotationSnapshotThumbnail_Selector remoteIdIn(@NonNull Collection<Long> remoteIds) {
        return in(false, schema.remoteId, remoteIds);
    }

    public DocumentAnnotationSnapshotThumbnail_Selector remoteIdNotIn(@NonNull Collection<Long> remoteIds) {
        return in(true, schema.remoteId, remoteIds);
    }

    public final DocumentAnnotationSnapshotThumbnail_Selector remoteIdIn(@NonNull Long... remoteIds) {
        return remoteIdIn(Arrays.asList(remoteIds));
    }

    public final DocumentAnnotationSnapshotThumbnail_Selector remoteIdNotIn(@NonNull Long... remoteIds) {
        return remoteIdNotIn(Arrays.asList(remoteIds));
    }

    public DocumentAnnotationSnapshotThumbnail_Selector remoteIdLt(long remoteId) {
        return where(schema.remoteId, "<", remoteId);
    }

    public DocumentAnnotationSnapshotThumbnail_Selector remoteIdLe(long remoteId) {
        return where(schema.remoteId, "<=", remoteId);
    }

    public DocumentAnnotationSnapshotThumbnail_Selector remoteIdGt(long remoteId) {
        return where(schema.remoteId, ">", remoteId);
    }

    public DocumentAnnotationSnapshotThumbnail_Selector remoteIdGe(long remoteId) {
        return where(schema.remoteId, ">=", remoteId);
    }

    public DocumentAnnotationSnapshotThumbnail_Selector remoteIdBetween(long from, long to) {
        return whereBetween(schema.remoteId, from, to);
    }

    /**
     * pageIndex is compared as an int, so its In and NotIn variants take Integer collections while
     * the id-like columns take Long.
     */
    public DocumentAnnotationSnapshotThumbnail_Selector pageIndexEq(int pageIndex) {
        return where(schema.pageIndex, "=", pageIndex);
    }

    public DocumentAnnotationSnapshotThumbnail_Selector pageIndexNotEq(int pageIndex) {
        return where(schema.pageIndex, "<>", pageIndex);
    }

    public DocumentAnnotationSnapshotThumbnail_Selector pageIndexIn(@NonNull Collection<Integer> pageIndexs) {
        return in(false, schema.pageIndex, pageIndexs);
    }

    public DocumentAnnotationSnapshotThumbnail_Selector pageIndexNotIn(@NonNull Collection<Integer> pageIndexs) {
        return in(true, schema.pageIndex, pageIndexs);
    }

    public final DocumentAnnotationSnapshotThumbnail_Selector pageIndexIn(@NonNull Integer... pageIndexs) {
        return pageIndexIn(Arrays.asList(pageIndexs));
    }

    public final DocumentAnnotationSnapshotThumbnail_Selector pageIndexNotIn(@NonNull Integer... pageIndexs) {
        return pageIndexNotIn(Arrays.asList(pageIndexs));
    }

    public DocumentAnnotationSnapshotThumbnail_Selector pageIndexLt(int pageIndex) {
        return where(schema.pageIndex, "<", pageIndex);
    }

    public DocumentAnnotationSnapshotThumbnail_Selector pageIndexLe(int pageIndex) {
        return where(schema.pageIndex, "<=", pageIndex);
    }

    public DocumentAnnotationSnapshotThumbnail_Selector pageIndexGt(int pageIndex) {
        return where(schema.pageIndex, ">", pageIndex);
    }

    public DocumentAnnotationSnapshotThumbnail_Selector pageIndexGe(int pageIndex) {
        return where(schema.pageIndex, ">=", pageIndex);
    }

    /**
     * Inclusive on both ends: pageIndexBetween(2, 4) matches pages 2, 3 and 4.
     */
    public DocumentAnnotationSnapshotThumbnail_Selector pageIndexBetween(int from, int to) {
        return whereBetween(schema.pageIndex, from, to);
    }

    /**
     * The snapshotId methods follow the same pattern as serverId and remoteId, comparing long
     * values.
     */
    public DocumentAnnotationSnapshotThumbnail_Selector snapshotIdEq(long snapshotId) {
        return where(schema.snapshotId, "=", snapshotId);
    }

    public DocumentAnnotationSnapshotThumbnail_Selector snapshotIdNotEq(long snapshotId) {
        return where(schema.snapshotId, "<>", snapshotId);
    }

    public DocumentAnnotationSnapshotThumbnail_Selector snapshotIdIn(@NonNull Collection<Long> snapshotIds) {
        return in(false, schema.snapshotId, snapshotIds);
    }

    public DocumentAnnotationSnapshotThumbnail_Selector snapshotIdNotIn(@NonNull Collection<Long> snapshotIds) {
        return in(true, schema.snapshotId, snapshotIds);
    }

    public final DocumentAnnotationSnapshotThumbnail_Selector snapshotIdIn(@NonNull Long... snapshotIds) {
        return snapshotIdIn(Arrays.asList(snapshotIds));
    }

    public final DocumentAnnotationSnapshotThumbnail_Selector snapshotIdNotIn(@NonNull Long... snapshotIds) {
        return snapshotIdNotIn(Arrays.asList(snapshotIds));
    }

    public DocumentAnnotationSnapshotThumbnail_Selector snapshotIdLt(long snapshotId) {
        return where(schema.snapshotId, "<", snapshotId);
    }

    public DocumentAnnotationSnapshotThumbnail_Selector snapshotIdLe(long snapshotId) {
        return where(schema.snapshotId, "<=", snapshotId);
    }

    public DocumentAnnotationSnapshotThumbnail_Selector snapshotIdGt(long snapshotId) {
        return where(schema.snapshotId, ">", snapshotId);
    }

    public DocumentAnnotationSnapshotThumbnail_Selector snapshotIdGe(long snapshotId) {
        return where(schema.snapshotId, ">=", snapshotId);
    }

    public DocumentAnnotationSnapshotThumbnail_Selector snapshotIdBetween(long from, long to) {
        return whereBetween(schema.snapshotId, from, to);
    }

    /**
     * The Timestamp is serialized with TypeAdapters.serializeSqlTimestamp before it reaches the
     * query, so matching is done against the stored serialized form rather than the Java object.
     */
    public DocumentAnnotationSnapshotThumbnail_Selector lastAccessedAtEq(@NonNull Timestamp lastAccessedAt) {
        return where(schema.lastAccessedAt, "=", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    public DocumentAnnotationSnapshotThumbnail_Selector lastAccessedAtNotEq(@NonNull Timestamp lastAccessedAt) {
        return where(schema.lastAccessedAt, "<>", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    public DocumentAnnotationSnapshotThumbnail_Selector lastAccessedAtIn(@NonNull Collection<Timestamp> lastAccessedAts) {
        // The Func1 is the converter applied to each element of the collection, so every Timestamp
        // is serialized in the same way as in the single-value comparisons.
        return in(false, schema.lastAccessedAt, lastAccessedAts, new Func1<Timestamp, String>() {
            @Override
            public String call(Timestamp v) {
                return TypeAdapters.serializeSqlTimestamp(v);
            }
        });
    }

    /**
     * Negated form of lastAccessedAtIn: the flag is true and each element goes through the same
     * serializer.
     */
    public DocumentAnnotationSnapshotThumbnail_Selector lastAccessedAtNotIn(@NonNull Collection<Timestamp> lastAccessedAts) {
        return in(true, schema.lastAccessedAt, lastAccessedAts, new Func1<Timestamp, String>() {
            @Override
            public String call(Timestamp v) {
                return TypeAdapters.serializeSqlTimestamp(v);
            }
        });
    }

    /**
     * Varargs wrapper over the Collection overload; each element is serialized later by the Func1
     * converter.
     */
    public final DocumentAnnotationSnapshotThumbnail_Selector lastAccessedAtIn(@NonNull Timestamp... lastAccessedAts) {
        return lastAccessedAtIn(Arrays.asList(lastAccessedAts));
    }

    public final DocumentAnnotationSnapshotThumbnail_Selector lastAccessedAtNotIn(@NonNull Timestamp... lastAccessedAts) {
        return lastAccessedAtNotIn(Arrays.asList(lastAccessedAts));
    }

    /**
     * Ordering comparisons on lastAccessedAt compare serialized values, so their result follows
     * how that serialized form sorts in the database.
     */
    public DocumentAnnotationSnapshotThumbnail_Selector lastAccessedAtLt(@NonNull Timestamp lastAccessedAt) {
        return where(schema.lastAccessedAt, "<", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    public DocumentAnnotationSnapshotThumbnail_Selector lastAccessedAtLe(@NonNull Timestamp lastAccessedAt) {
        return where(schema.lastAccessedAt, "<=", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    public DocumentAnnotationSnapshotThumbnail_Selector lastAccessedAtGt(@NonNull Timestamp lastAccessedAt) {
        return where(schema.lastAccessedAt, ">", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    public DocumentAnnotationSnapshotThumbnail_Selector lastAccessedAtGe(@NonNull Timestamp lastAccessedAt) {
        return where(schema.lastAccessedAt, ">=", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    /**
     * Conditions on the id column, in the same shape as the other long-valued columns.
     */
    public DocumentAnnotationSnapshotThumbnail_Selector idEq(long id) {
        return where(schema.id, "=", id);
    }

    public DocumentAnnotationSnapshotThumbnail_Selector idNotEq(long id) {
        return where(schema.id, "<>", id);
    }

    public DocumentAnnotationSnapshotThumbnail_Selector idIn(@NonNull Collection<Long> ids) {
        return in(false, schema.id, ids);
    }

    public DocumentAnnotationSnapshotThumbnail_Selector idNotIn(@NonNull Collection<Long> ids) {
        return in(true, schema.id, ids);
    }

    public final DocumentAnnotationSnapshotThumbnail_Selector idIn(@NonNull Long... ids) {
        return idIn(Arrays.asList(ids));
    }

    public final DocumentAnnotationSnapshotThumbnail_Selector idNotIn(@NonNull Long... ids) {
        return idNotIn(Arrays.asList(ids));
    }

    public DocumentAnnotationSnapshotThumbnail_Selector idLt(long id) {
        return where(schema.id, "<", id);
    }

    public DocumentAnnotationSnapshotThumbnail_Selector idLe(long id) {
        return where(schema.id, "<=", id);
    }

    public DocumentAnnotationSnapshotThumbnail_Selector idGt(long id) {
        return where(schema.id, ">", id);
    }

    public DocumentAnnotationSnapshotThumbnail_Selector idGe(long id) {
        return where(schema.id, ">=", id);
    }

    public DocumentAnnotationSnapshotThumbnail_Selector idBetween(long from, long to) {
        return whereBetween(schema.id, from, to);
    }

    /**
     * Each orderBy method passes a column's ascending or descending ordering term to the inherited
     * orderBy and returns the selector for further chaining.
     */
    public DocumentAnnotationSnapshotThumbnail_Selector orderByServerIdAsc() {
        return orderBy(schema.serverId.orderInAscending());
    }

    public DocumentAnnotationSnapshotThumbnail_Selector orderByServerIdDesc() {
        return orderBy(schema.serverId.orderInDescending());
    }

    public DocumentAnnotationSnapshotThumbnail_Selector orderByRemoteIdAsc() {
        return orderBy(schema.remoteId.orderInAscending());
    }

    public DocumentAnnotationSnapshotThumbnail_Selector orderByRemoteIdDesc() {
        return orderBy(schema.remoteId.orderInDescending());
    }

    public DocumentAnnotationSnapshotThumbnail_Selector orderByPageIndexAsc() {
        return orderBy(schema.pageIndex.orderInAscending());
    }

    public DocumentAnnotationSnapshotThumbnail_Selector orderByPageIndexDesc() {
        return orderBy(schema.pageIndex.orderInDescending());
    }

    public DocumentAnnotationSnapshotThumbnail_Selector orderBySnapshotIdAsc() {
        return orderBy(schema.snapshotId.orderInAscending());
    }

    public DocumentAnnotationSnapshotThumbnail_Selector orderBySnapshotIdDesc() {
        return orderBy(schema.snapshotId.orderInDescending());
    }

    /**
     * Sorts by the stored serialized lastAccessedAt value, so the order matches the one the Lt and
     * Gt comparisons use.
     */
    public DocumentAnnotationSnapshotThumbnail_Selector orderByLastAccessedAtAsc() {
        return orderBy(schema.lastAccessedAt.orderInAscending());
    }

    public DocumentAnnotationSnapshotThumbnail_Selector orderByLastAccessedAtDesc() {
        return orderBy(schema.lastAccessedAt.orderInDescending());
    }

    public DocumentAnnotationSnapshotThumbnail_Selector orderByIdAsc() {
        return orderBy(schema.id.orderInAscending());
    }

    public DocumentAnnotationSnapshotThumbnail_Selector orderByIdDesc() {
        return orderBy(schema.id.orderInDescending());
    }

    /**
     * Runs the query now and returns the smallest serverId among the rows that match the current
     * conditions.
     */
    @Nullable
    public Long minByServerId() {
        // Selects only the aggregate expression built from the column with MIN instead of the
        // entity's columns, so the result cursor has a single column at index 0.
        Cursor cursor = executeWithColumns(schema.serverId.buildCallExpr("MIN"));
        try {
            // An aggregate query without GROUP BY returns exactly one row, even when no row
            // matches, so moving to the first row is enough.
            cursor.moveToFirst();
            // With no matching rows MIN yields SQL NULL, which becomes a Java null here; otherwise
            // the column's own getFromCursor converts the value into the column's type.
            return cursor.isNull(0) ? null
                : schema.serverId.getFromCursor(conn, cursor, 0);
        } finally {
            // Closing in finally releases the cursor even when reading or converting the value
            // throws.
            cursor.close();
        }
    }

    @Nullable
    public Long maxByServerId() {
        // Same steps as minByServerId with MAX; for matching serverIds 3, 8 and 5 it returns 8.
        Cursor cursor = executeWithColumns(schema.serverId.buildCallExpr("MAX"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null
                : schema.serverId.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    /**
     * SUM yields NULL when no row matches, so an empty result gives null rather than 0.
     */
    @Nullable
    public Long sumByServerId() {
        Cursor cursor = executeWithColumns(schema.serverId.buildCallExpr("SUM"));
        try {
            cursor.moveToFirst();
            // The sum is read directly with getLong instead of through the column converter, since
            // a sum is a plain number rather than one stored column value.
            return cursor.isNull(0) ? null
                : cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * AVG is read with getDouble, so fractional averages are kept; for serverIds 3 and 4 the
     * result is 3.5.
     */
    @Nullable
    public Double avgByServerId() {
        Cursor cursor = executeWithColumns(schema.serverId.buildCallExpr("AVG"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null
                : cursor.getDouble(0);
        } finally {
            cursor.close();
        }
    }

    @Nullable
    public Long minByRemoteId() {
        Cursor cursor = executeWithColumns(schema.remoteId.buildCallExpr("MIN"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null
                : schema.remoteId.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    @Nullable
    public Long maxByRemoteId() {
        Cursor cursor = executeWithColumns(schema.remoteId.buildCallExpr("MAX"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null
                : schema.remoteId.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    @Nullable
    public Long sumByRemoteId() {
        Cursor cursor = executeWithColumns(schema.remoteId.buildCallExpr("SUM"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null
                : cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    @Nullable
    public Double avgByRemoteId() {
        Cursor cursor = executeWithColumns(schema.remoteId.buildCallExpr("AVG"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null
                : cursor.getDouble(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns Integer because getFromCursor on the int pageIndex column yields that type; null
     * when no row matches.
     */
    @Nullable
    public Integer minByPageIndex() {
        Cursor cursor = executeWithColumns(schema.pageIndex.buildCallExpr("MIN"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null
                : schema.pageIndex.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    @Nullable
    public Integer maxByPageIndex() {
        Cursor cursor = executeWithColumns(schema.pageIndex.buildCallExpr("MAX"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null
                : schema.pageIndex.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Returned as a Long even though pageIndex is an int, because the sum is read with getLong;
     * for pages 2, 5 and 9 it returns 16.
     */
    @Nullable
    public Long sumByPageIndex() {
        Cursor cursor = executeWithColumns(schema.pageIndex.buildCallExpr("SUM"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null
                : cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * For pages 2 and 5 this returns 3.5, read as a double, where an int result would lose the
     * fraction.
     */
    @Nullable
    public Double avgByPageIndex() {
        Cursor cursor = executeWithColumns(schema.pageIndex.buildCallExpr("AVG"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null
                : cursor.getDouble(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Smallest snapshotId among the matching rows, or null when nothing matches, following the
     * same steps as minByServerId.
     */
    @Nullable
    public Long minBySnapshotId() {
        Cursor cursor = executeWithColumns(schema.snapshotId.buildCallExpr("MIN"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null
                : schema.snapshotId.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    @Nullable
    public Long maxBySnapshotId() {
        Cursor cursor = executeWithColumns(schema.snapshotId.buildCallExpr("MAX"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null
                : schema.snapshotId.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    @Nullable
    public Long sumBySnapshotId() {
        Cursor cursor = executeWithColumns(schema.snapshotId.buildCallExpr("SUM"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null
                : cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    @Nullable
    public Double avgBySnapshotId() {
        Cursor cursor = executeWithColumns(schema.snapshotId.buildCallExpr("AVG"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null
                : cursor.getDouble(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Aggregates over byteLength follow the same steps as the other columns: MIN and MAX go
     * through the column's converter and return a Long.
     */
    @Nullable
    public Long minByByteLength() {
        Cursor cursor = executeWithColumns(schema.byteLength.buildCallExpr("MIN"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null
                : schema.byteLength.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    @Nullable
    public Long maxByByteLength() {
        Cursor cursor = executeWithColumns(schema.byteLength.buildCallExpr("MAX"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null
                : schema.byteLength.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Total byteLength of the matching rows read as a long, for example 1024 and 2048 give 3072;
     * null when nothing matches.
     */
    @Nullable
    public Long sumByByteLength() {
        Cursor cursor = executeWithColumns(schema.byteLength.buildCallExpr("SUM"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null
                : cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Average byteLength of the matching rows as a double; for 1000 and 1001 it returns 1000.5.
     */
    @Nullable
    public Double avgByByteLength() {
        Cursor cursor = executeWithColumns(schema.byteLength.buildCallExpr("AVG"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null
                : cursor.getDouble(0);
        } finally {
            cursor.close();
        }
    }

}
