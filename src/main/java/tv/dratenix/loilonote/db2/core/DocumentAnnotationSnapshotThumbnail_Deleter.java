/*
 * Builds the conditions of a DELETE on the snapshot-thumbnail table. Each filter method pairs a
 * column object held by the schema with a SQL comparison operator and a value. It hands them to
 * the Orma Deleter base class and gets back a deleter of this type, so filters can be chained
 * before the delete runs. Long and int columns pass their values through unchanged. Timestamp
 * arguments for lastAccessedAt are first converted by TypeAdapters.serializeSqlTimestamp. Varargs
 * overloads wrap their arrays as lists and delegate to the Collection versions, so both forms
 * build the same condition.
 */
package tv.dratenix.loilonote.db2.core;

import android.support.annotation.NonNull;

import com.github.gfx.android.orma.Deleter;
import com.github.gfx.android.orma.OrmaConnection;

import java.sql.Timestamp;
import java.util.Collection;

import tv.dratenix.loilonote.db2.TypeAdapters;

/**
 * The second type argument makes the base class's where, in and whereBetween return this subclass,
 * so a chain such as idGt(5).pageIndexEq(0) keeps access to these column-specific filters.
 */
public class DocumentAnnotationSnapshotThumbnail_Deleter extends Deleter<DocumentAnnotationSnapshotThumbnail, DocumentAnnotationSnapshotThumbnail_Deleter> {
    /**
     * Every filter reads its column descriptor from this field, so it must be set before any
     * filter is called; both constructors assign it.
     */
    final DocumentAnnotationSnapshotThumbnail_Schema schema;

    /**
     * Starts a deleter bound directly to a connection. Its schema is whatever the caller passes
     * in.
     */
    public DocumentAnnotationSnapshotThumbnail_Deleter(OrmaConnection conn, DocumentAnnotationSnapshotThumbnail_Schema schema) {
        super(conn);
        this.schema = schema;
    }

    /**
     * Builds a deleter from an existing relation and takes the schema from that same relation, so
     * the column descriptors match the table the relation targets. The relation is also handed to
     * the base constructor, which prepares the deleter from it.
     */
    public DocumentAnnotationSnapshotThumbnail_Deleter(DocumentAnnotationSnapshotThumbnail_Relation relation) {
        super(relation);
        this.schema = relation.getSchema();
    }

    /**
     * Returns the stored schema so the base class can resolve the table for this deleter.
     */
    @Override @NonNull
    public DocumentAnnotationSnapshotThumbnail_Schema getSchema() {
        return schema;
    }

    /**
     * Adds an equality test on serverId; for example, serverIdEq(7) adds the condition serverId =
     * 7.
     */
    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter serverIdEq(long serverId) {
        return where(schema.serverId, "=", serverId);
    }

    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter serverIdNotEq(long serverId) {
        return where(schema.serverId, "<>", serverId);
    }

    /**
     * The false flag selects IN; the paired NotIn method passes true to build NOT IN over the same
     * column and values.
     */
    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter serverIdIn(@NonNull Collection<Long> serverIds) {
        return in(false, schema.serverId, serverIds);
    }

    /**
     * Keeps rows whose serverId is not among the given values; it differs from serverIdIn only in
     * the flag passed to in.
     */
    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter serverIdNotIn(@NonNull Collection<Long> serverIds) {
        return in(true, schema.serverId, serverIds);
    }

    /**
     * Arrays.asList gives a fixed-size list view over the varargs array. For example,
     * serverIdIn(1L, 2L, 3L) reaches the Collection overload as [1, 2, 3].
     */
    @SuppressWarnings("unchecked")
    public final DocumentAnnotationSnapshotThumbnail_Deleter serverIdIn(@NonNull Long... serverIds) {
        return serverIdIn(java.util.Arrays.asList(serverIds));
    }

    @SuppressWarnings("unchecked")
    public final DocumentAnnotationSnapshotThumbnail_Deleter serverIdNotIn(@NonNull Long... serverIds) {
        return serverIdNotIn(java.util.Arrays.asList(serverIds));
    }

    /**
     * The Lt, Le, Gt and Ge methods differ only in the operator string: strict less than, less or
     * equal, strict greater than and greater or equal.
     */
    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter serverIdLt(long serverId) {
        return where(schema.serverId, "<", serverId);
    }

    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter serverIdLe(long serverId) {
        return where(schema.serverId, "<=", serverId);
    }

    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter serverIdGt(long serverId) {
        return where(schema.serverId, ">", serverId);
    }

    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter serverIdGe(long serverId) {
        return where(schema.serverId, ">=", serverId);
    }

    /**
     * Delegates to whereBetween with the lower bound first, so serverIdBetween(10, 20) targets
     * serverIds from 10 to 20. The bounds are passed through without checking their order.
     */
    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter serverIdBetween(long lower, long upper) {
        return whereBetween(schema.serverId, lower, upper);
    }

    /**
     * The remoteId filters mirror the serverId ones exactly and only swap the column descriptor
     * taken from the schema.
     */
    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter remoteIdEq(long remoteId) {
        return where(schema.remoteId, "=", remoteId);
    }

    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter remoteIdNotEq(long remoteId) {
        return where(schema.remoteId, "<>", remoteId);
    }

    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter remoteIdIn(@NonNull Collection<Long> remoteIds) {
        return in(false, schema.remoteId, remoteIds);
    }

    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter remoteIdNotIn(@NonNull Collection<Long> remoteIds) {
        return in(true, schema.remoteId, remoteIds);
    }

    @SuppressWarnings("unchecked")
    public final DocumentAnnotationSnapshotThumbnail_Deleter remoteIdIn(@NonNull Long... remoteIds) {
        return remoteIdIn(java.util.Arrays.asList(remoteIds));
    }

    @SuppressWarnings("unchecked")
    public final DocumentAnnotationSnapshotThumbnail_Deleter remoteIdNotIn(@NonNull Long... remoteIds) {
        return remoteIdNotIn(java.util.Arrays.asList(remoteIds));
    }

    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter remoteIdLt(long remoteId) {
        return where(schema.remoteId, "<", remoteId);
    }

    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter remoteIdLe(long remoteId) {
        return where(schema.remoteId, "<=", remoteId);
    }

    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter remoteIdGt(long remoteId) {
        return where(schema.remoteId, ">", remoteId);
    }

    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter remoteIdGe(long remoteId) {
        return where(schema.remoteId, ">=", remoteId);
    }

    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter remoteIdBetween(long lower, long upper) {
        return whereBetween(schema.remoteId, lower, upper);
    }

    /**
     * pageIndex is an int column, so its filters take int values and Integer collections instead
     * of longs.
     */
    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter pageIndexEq(int pageIndex) {
        return where(schema.pageIndex, "=", pageIndex);
    }

    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter pageIndexNotEq(int pageIndex) {
        return where(schema.pageIndex, "<>", pageIndex);
    }

    /**
     * The element type is Integer here to match the int column. A varargs call such as
     * pageIndexIn(0, 2) boxes each value before it is wrapped as a list.
     */
    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter pageIndexIn(@NonNull Collection<Integer> pageIndexs) {
        return in(false, schema.pageIndex, pageIndexs);
    }

    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter pageIndexNotIn(@NonNull Collection<Integer> pageIndexs) {
        return in(true, schema.pageIndex, pageIndexs);
    }

    @SuppressWarnings("unchecked")
    public final DocumentAnnotationSnapshotThumbnail_Deleter pageIndexIn(@NonNull Integer... pageIndexs) {
        return pageIndexIn(java.util.Arrays.asList(pageIndexs));
    }

    @SuppressWarnings("unchecked")
    public final DocumentAnnotationSnapshotThumbnail_Deleter pageIndexNotIn(@NonNull Integer... pageIndexs) {
        return pageIndexNotIn(java.util.Arrays.asList(pageIndexs));
    }

    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter pageIndexLt(int pageIndex) {
        return where(schema.pageIndex, "<", pageIndex);
    }

    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter pageIndexLe(int pageIndex) {
        return where(schema.pageIndex, "<=", pageIndex);
    }

    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter pageIndexGt(int pageIndex) {
        return where(schema.pageIndex, ">", pageIndex);
    }

    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter pageIndexGe(int pageIndex) {
        return where(schema.pageIndex, ">=", pageIndex);
    }

    /**
     * Like the other Between methods, this passes lower then upper to whereBetween;
     * pageIndexBetween(0, 3) covers page indexes 0 through 3.
     */
    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter pageIndexBetween(int lower, int upper) {
        return whereBetween(schema.pageIndex, lower, upper);
    }

    /**
     * The snapshotId filters follow the same pattern as serverId and remoteId, with long values
     * passed through unchanged.
     */
    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter snapshotIdEq(long snapshotId) {
        return where(schema.snapshotId, "=", snapshotId);
    }

    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter snapshotIdNotEq(long snapshotId) {
        return where(schema.snapshotId, "<>", snapshotId);
    }

    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter snapshotIdIn(@NonNull Collection<Long> snapshotIds) {
        return in(false, schema.snapshotId, snapshotIds);
    }

    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter snapshotIdNotIn(@NonNull Collection<Long> snapshotIds) {
        return in(true, schema.snapshotId, snapshotIds);
    }

    @SuppressWarnings("unchecked")
    public final DocumentAnnotationSnapshotThumbnail_Deleter snapshotIdIn(@NonNull Long... snapshotIds) {
        return snapshotIdIn(java.util.Arrays.asList(snapshotIds));
    }

    @SuppressWarnings("unchecked")
    public final DocumentAnnotationSnapshotThumbnail_Deleter snapshotIdNotIn(@NonNull Long... snapshotIds) {
        return snapshotIdNotIn(java.util.Arrays.asList(snapshotIds));
    }

    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter snapshotIdLt(long snapshotId) {
        return where(schema.snapshotId, "<", snapshotId);
    }

    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter snapshotIdLe(long snapshotId) {
        return where(schema.snapshotId, "<=", snapshotId);
    }

    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter snapshotIdGt(long snapshotId) {
        return where(schema.snapshotId, ">", snapshotId);
    }

    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter snapshotIdGe(long snapshotId) {
        return where(schema.snapshotId, ">=", snapshotId);
    }

    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter snapshotIdBetween(long lower, long upper) {
        return whereBetween(schema.snapshotId, lower, upper);
    }

    /**
     * The Timestamp is serialized before it is compared, so the condition uses the same form
     * TypeAdapters produces for this column rather than the Java object.
     */
    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter lastAccessedAtEq(@NonNull Timestamp lastAccessedAt) {
        return where(schema.lastAccessedAt, "=", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter lastAccessedAtNotEq(@NonNull Timestamp lastAccessedAt) {
        return where(schema.lastAccessedAt, "<>", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    /**
     * Unlike the numeric In methods, this passes a mapping function to in, so the base class can
     * convert each Timestamp before it builds the IN list.
     */
    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter lastAccessedAtIn(@NonNull Collection<Timestamp> lastAccessedAts) {
        return in(false, schema.lastAccessedAt,
                lastAccessedAts, new rx.functions.Func1<Timestamp, String>() {
                @Override
                public String call(Timestamp lastAccessedAt) {
                    return TypeAdapters.serializeSqlTimestamp(lastAccessedAt);
                }
            });
    }

    /**
     * Builds NOT IN with the same per-element conversion as lastAccessedAtIn. Only the leading
     * flag differs.
     */
    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter lastAccessedAtNotIn(@NonNull Collection<Timestamp> lastAccessedAts) {
        return in(true, schema.lastAccessedAt,
                lastAccessedAts, new rx.functions.Func1<Timestamp, String>() {
                @Override
                public String call(Timestamp lastAccessedAt) {
                    return TypeAdapters.serializeSqlTimestamp(lastAccessedAt);
                }
            });
    }

    /**
     * The varargs form reaches the mapping function only through the Collection overload, so each
     * Timestamp is still serialized.
     */
    @SuppressWarnings("unchecked")
    public final DocumentAnnotationSnapshotThumbnail_Deleter lastAccessedAtIn(@NonNull Timestamp... lastAccessedAts) {
        return lastAccessedAtIn(java.util.Arrays.asList(lastAccessedAts));
    }

    @SuppressWarnings("unchecked")
    public final DocumentAnnotationSnapshotThumbnail_Deleter lastAccessedAtNotIn(@NonNull Timestamp... lastAccessedAts) {
        return lastAccessedAtNotIn(java.util.Arrays.asList(lastAccessedAts));
    }

    /**
     * Ordering comparisons run on the serialized value, so before and after are judged in the
     * stored form of the timestamp.
     */
    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter lastAccessedAtLt(@NonNull Timestamp lastAccessedAt) {
        return where(schema.lastAccessedAt, "<", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter lastAccessedAtLe(@NonNull Timestamp lastAccessedAt) {
        return where(schema.lastAccessedAt, "<=", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter lastAccessedAtGt(@NonNull Timestamp lastAccessedAt) {
        return where(schema.lastAccessedAt, ">", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter lastAccessedAtGe(@NonNull Timestamp lastAccessedAt) {
        return where(schema.lastAccessedAt, ">=", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    /**
     * The id filters use the same operator set as the other long columns. For example, idEq(42)
     * adds the condition id = 42.
     */
    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter idEq(long id) {
        return where(schema.id, "=", id);
    }

    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter idNotEq(long id) {
        return where(schema.id, "<>", id);
    }

    /**
     * Passes the collection straight to in with no mapping function, since id values need no
     * conversion.
     */
    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter idIn(@NonNull Collection<Long> ids) {
        return in(false, schema.id, ids);
    }

    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter idNotIn(@NonNull Collection<Long> ids) {
        return in(true, schema.id, ids);
    }

    /**
     * Wraps the varargs array with Arrays.asList and reuses the Collection overload, so idIn(5L,
     * 6L) builds the same condition as idIn(Arrays.asList(5L, 6L)).
     */
    @SuppressWarnings("unchecked")
    public final DocumentAnnotationSnapshotThumbnail_Deleter idIn(@NonNull Long... ids) {
        return idIn(java.util.Arrays.asList(ids));
    }

    @SuppressWarnings("unchecked")
    public final DocumentAnnotationSnapshotThumbnail_Deleter idNotIn(@NonNull Long... ids) {
        return idNotIn(java.util.Arrays.asList(ids));
    }

    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter idLt(long id) {
        return where(schema.id, "<", id);
    }

    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter idLe(long id) {
        return where(schema.id, "<=", id);
    }

    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter idGt(long id) {
        return where(schema.id, ">", id);
    }

    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter idGe(long id) {
        return where(schema.id, ">=", id);
    }

    /**
     * Delegates the range to whereBetween on the id column with the bounds in the given order;
     * idBetween(100, 200) covers ids from 100 to 200.
     */
    @SuppressWarnings("unchecked")
    public DocumentAnnotationSnapshotThumbnail_Deleter idBetween(long lower, long upper) {
        return whereBetween(schema.id, lower, upper);
    }
}
