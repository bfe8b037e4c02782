/*
 * Builds a DELETE for snapshot thumbnail rows by chaining WHERE conditions. It sets no column
 * values, so the conditions alone decide which rows are removed. Each condition method hands a
 * column from the schema field, an operator and a value to the inherited where, in or
 * whereBetween, then returns the deleter for further chaining. The Collection and varargs forms of
 * In and NotIn build the same test. Timestamp arguments for lastAccessedAt are serialized with
 * TypeAdapters.serializeSqlTimestamp before comparison.
 */
package tv.dratenix.loilonote.db2.core;

import android.support.annotation.NonNull;

import com.github.gfx.android.orma.Deleter;
import com.github.gfx.android.orma.OrmaConnection;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;

import tv.dratenix.loilonote.db2.TypeAdapters;

/**
 * The deleter of the {@link DocumentSnapshotThumbnail} model.
 */
public  class DocumentSnapshotThumbnail_Deleter extends
    Deleter<tv.dratenix.loilonote.db2.core.DocumentSnapshotThumbnail, tv.dratenix.loilonote.db2.core.DocumentSnapshotThumbnail_Deleter> {
    /**
     * Columns referenced by every condition below; final, so a constructor sets it once and it
     * does not change afterwards.
     */
    final DocumentSnapshotThumbnail_Schema schema;

    /**
     * Starts a deleter straight on a connection, with the schema supplied by the caller.
     */
    public DocumentSnapshotThumbnail_Deleter(OrmaConnection conn, DocumentSnapshotThumbnail_Schema schema) {
        super(conn);
        this.schema = schema;
    }

    /**
     * Reads the schema from the relation, so conditions use the same column objects that relation
     * reports.
     */
    public DocumentSnapshotThumbnail_Deleter(DocumentSnapshotThumbnail_Relation relation) {
        super(relation);
        this.schema = relation.getSchema();
    }

    /**
     * Narrows the base getter's return type, so callers reach DocumentSnapshotThumbnail_Schema
     * columns without a cast.
     */
    @NonNull
    @Override
    public DocumentSnapshotThumbnail_Schema getSchema() {
        return schema;
    }

    /**
     * serverIdEq(42) limits deletion to rows whose serverId is 42; each further condition narrows
     * the set again.
     */
    public DocumentSnapshotThumbnail_Deleter serverIdEq(long value) {
        return where(schema.serverId, "=", value);
    }

    /**
     * The operator <> excludes rows equal to value and keeps all others in scope for deletion.
     */
    public DocumentSnapshotThumbnail_Deleter serverIdNotEq(long value) {
        return where(schema.serverId, "<>", value);
    }

    /**
     * The false flag builds IN; serverIdNotIn below passes true for NOT IN.
     */
    public DocumentSnapshotThumbnail_Deleter serverIdIn(
            @NonNull
            Collection<Long> value) {
        return in(false, schema.serverId, value);
    }

    public DocumentSnapshotThumbnail_Deleter serverIdNotIn(
            @NonNull
            Collection<Long> value) {
        return in(true, schema.serverId, value);
    }

    /**
     * The varargs form wraps the array in Arrays.asList and reuses the Collection overload, so
     * serverIdIn(3L, 4L) and serverIdIn(Arrays.asList(3L, 4L)) give one condition.
     */
    public final DocumentSnapshotThumbnail_Deleter serverIdIn(
            @NonNull
            Long... value) {
        return serverIdIn(Arrays.asList(value));
    }

    public final DocumentSnapshotThumbnail_Deleter serverIdNotIn(
            @NonNull
            Long... value) {
        return serverIdNotIn(Arrays.asList(value));
    }

    /**
     * Lt, Le, Gt and Ge become <, <=, > and >= against value.
     */
    public DocumentSnapshotThumbnail_Deleter serverIdLt(long value) {
        return where(schema.serverId, "<", value);
    }

    public DocumentSnapshotThumbnail_Deleter serverIdLe(long value) {
        return where(schema.serverId, "<=", value);
    }

    public DocumentSnapshotThumbnail_Deleter serverIdGt(long value) {
        return where(schema.serverId, ">", value);
    }

    public DocumentSnapshotThumbnail_Deleter serverIdGe(long value) {
        return where(schema.serverId, ">=", value);
    }

    /**
     * The bounds go in start, end order; with SQL BETWEEN both are inclusive, so
     * serverIdBetween(10, 12) targets 10, 11 and 12.
     */
    public DocumentSnapshotThumbnail_Deleter serverIdBetween(long start, long end) {
        return whereBetween(schema.serverId, start, end);
    }

    /**
     * The remoteId conditions repeat the serverId pattern against schema.remoteId.
     */
    public DocumentSnapshotThumbnail_Deleter remoteIdEq(long value) {
        return where(schema.remoteId, "=", value);
    }

    public DocumentSnapshotThumbnail_Deleter remoteIdNotEq(long value) {
        return where(schema.remoteId, "<>", value);
    }

    public DocumentSnapshotThumbnail_Deleter remoteIdIn(
            @NonNull
            Collection<Long> value) {
        return in(false, schema.remoteId, value);
    }

    public DocumentSnapshotThumbnail_Deleter remoteIdNotIn(
            @NonNull
            Collection<Long> value) {
        return in(true, schema.remoteId, value);
    }

    public final DocumentSnapshotThumbnail_Deleter remoteIdIn(
            @NonNull
            Long... value) {
        return remoteIdIn(Arrays.asList(value));
    }

    public final DocumentSnapshotThumbnail_Deleter remoteIdNotIn(
            @NonNull
            Long... value) {
        return remoteIdNotIn(Arrays.asList(value));
    }

    public DocumentSnapshotThumbnail_Deleter remoteIdLt(long value) {
        return where(schema.remoteId, "<", value);
    }

    public DocumentSnapshotThumbnail_Deleter remoteIdLe(long value) {
        return where(schema.remoteId, "<=", value);
    }

    public DocumentSnapshotThumbnail_Deleter remoteIdGt(long value) {
        return where(schema.remoteId, ">", value);
    }

    public DocumentSnapshotThumbnail_Deleter remoteIdGe(long value) {
        return where(schema.remoteId, ">=", value);
    }

    public DocumentSnapshotThumbnail_Deleter remoteIdBetween(long start, long end) {
        return whereBetween(schema.remoteId, start, end);
    }

    /**
     * The pageIndex conditions take int, and their collection forms take Integer elements.
     */
    public DocumentSnapshotThumbnail_Deleter pageIndexEq(int value) {
        return where(schema.pageIndex, "=", value);
    }

    public DocumentSnapshotThumbnail_Deleter pageIndexNotEq(int value) {
        return where(schema.pageIndex, "<>", value);
    }

    public DocumentSnapshotThumbnail_Deleter pageIndexIn(
            @NonNull
            Collection<Integer> value) {
        return in(false, schema.pageIndex, value);
    }

    public DocumentSnapshotThumbnail_Deleter pageIndexNotIn(
            @NonNull
            Collection<Integer> value) {
        return in(true, schema.pageIndex, value);
    }

    /**
     * Delegates to the Collection overload through Arrays.asList, like the other varargs methods.
     */
    public final DocumentSnapshotThumbnail_Deleter pageIndexIn(
            @NonNull
            Integer... value) {
        return pageIndexIn(Arrays.asList(value));
    }

    public final DocumentSnapshotThumbnail_Deleter pageIndexNotIn(
            @NonNull
            Integer... value) {
        return pageIndexNotIn(Arrays.asList(value));
    }

    public DocumentSnapshotThumbnail_Deleter pageIndexLt(int value) {
        return where(schema.pageIndex, "<", value);
    }

    public DocumentSnapshotThumbnail_Deleter pageIndexLe(int value) {
        return where(schema.pageIndex, "<=", value);
    }

    public DocumentSnapshotThumbnail_Deleter pageIndexGt(int value) {
        return where(schema.pageIndex, ">", value);
    }

    public DocumentSnapshotThumbnail_Deleter pageIndexGe(int value) {
        return where(schema.pageIndex, ">=", value);
    }

    /**
     * pageIndexBetween(0, 2) selects pages 0, 1 and 2 under inclusive BETWEEN.
     */
    public DocumentSnapshotThumbnail_Deleter pageIndexBetween(int start, int end) {
        return whereBetween(schema.pageIndex, start, end);
    }

    /**
     * The snapshotId conditions follow the same pattern; snapshotIdEq(id) narrows deletion to rows
     * whose snapshotId equals id.
     */
    public DocumentSnapshotThumbnail_Deleter snapshotIdEq(long value) {
        return where(schema.snapshotId, "=", value);
    }

    public DocumentSnapshotThumbnail_Deleter snapshotIdNotEq(long value) {
        return where(schema.snapshotId, "<>", value);
    }

    /**
     * The false flag builds IN over snapshotId; the NotIn variant below negates it with true.
     */
    public DocumentSnapshotThumbnail_Deleter snapshotIdIn(
            @NonNull
            Collection<Long> value) {
        return in(false, schema.snapshotId, value);
    }

    public DocumentSnapshotThumbnail_Deleter snapshotIdNotIn(
            @NonNull
            Collection<Long> value) {
        return in(true, schema.snapshotId, value);
    }

    /**
     * The varargs form reuses the Collection overload, so both forms build the same condition.
     */
    public final DocumentSnapshotThumbnail_Deleter snapshotIdIn(
            @NonNull
            Long... value) {
        return snapshotIdIn(Arrays.asList(value));
    }

    public final DocumentSnapshotThumbnail_Deleter snapshotIdNotIn(
            @NonNull
            Long... value) {
        return snapshotIdNotIn(Arrays.asList(value));
    }

    public DocumentSnapshotThumbnail_Deleter snapshotIdLt(long value) {
        return where(schema.snapshotId, "<", value);
    }

    public DocumentSnapshotThumbnail_Deleter snapshotIdLe(long value) {
        return where(schema.snapshotId, "<=", value);
    }

    public DocumentSnapshotThumbnail_Deleter snapshotIdGt(long value) {
        return where(schema.snapshotId, ">", value);
    }

    public DocumentSnapshotThumbnail_Deleter snapshotIdGe(long value) {
        return where(schema.snapshotId, ">=", value);
    }

    /**
     * Inclusive range on snapshotId, bounds passed in start, end order.
     */
    public DocumentSnapshotThumbnail_Deleter snapshotIdBetween(long start, long end) {
        return whereBetween(schema.snapshotId, start, end);
    }

    /**
     * Serializes the Timestamp first, so equality is tested against the serialized value stored in
     * the column.
     */
    public DocumentSnapshotThumbnail_Deleter lastAccessedAtEq(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, "=", TypeAdapters.serializeSqlTimestamp(value));
    }

    public DocumentSnapshotThumbnail_Deleter lastAccessedAtNotEq(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, "<>", TypeAdapters.serializeSqlTimestamp(value));
    }

    /**
     * The Func1 serializes each Timestamp before it enters the IN list, matching the column's
     * stored form.
     */
    public DocumentSnapshotThumbnail_Deleter lastAccessedAtIn(
            @NonNull
            Collection<Timestamp> value) {
        return in(false, schema.lastAccessedAt, value,
            new rx.functions.Func1<Timestamp, String>() {
                @Override
                public String call(Timestamp value) {
                    return TypeAdapters.serializeSqlTimestamp(value);
                }
            });
    }

    /**
     * Negated form of lastAccessedAtIn, with the same per-element serialization.
     */
    public DocumentSnapshotThumbnail_Deleter lastAccessedAtNotIn(
            @NonNull
            Collection<Timestamp> value) {
        return in(true, schema.lastAccessedAt, value,
            new rx.functions.Func1<Timestamp, String>() {
                @Override
                public String call(Timestamp value) {
                    return TypeAdapters.serializeSqlTimestamp(value);
                }
            });
    }

    /**
     * Delegates to the Collection overload, so every varargs element is still serialized.
     */
    public final DocumentSnapshotThumbnail_Deleter lastAccessedAtIn(
            @NonNull
            Timestamp... value) {
        return lastAccessedAtIn(Arrays.asList(value));
    }

    public final DocumentSnapshotThumbnail_Deleter lastAccessedAtNotIn(
            @NonNull
            Timestamp... value) {
        return lastAccessedAtNotIn(Arrays.asList(value));
    }

    /**
     * Ordering tests compare serialized values, so lastAccessedAtLt(t) selects rows whose stored
     * form orders before the serialized t.
     */
    public DocumentSnapshotThumbnail_Deleter lastAccessedAtLt(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, "<", TypeAdapters.serializeSqlTimestamp(value));
    }

    public DocumentSnapshotThumbnail_Deleter lastAccessedAtLe(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, "<=", TypeAdapters.serializeSqlTimestamp(value));
    }

    public DocumentSnapshotThumbnail_Deleter lastAccessedAtGt(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, ">", TypeAdapters.serializeSqlTimestamp(value));
    }

    public DocumentSnapshotThumbnail_Deleter lastAccessedAtGe(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, ">=", TypeAdapters.serializeSqlTimestamp(value));
    }

    /**
     * The id conditions follow the serverId pattern; idEq(value) limits deletion to rows whose id
     * equals value.
     */
    public DocumentSnapshotThumbnail_Deleter idEq(long value) {
        return where(schema.id, "=", value);
    }

    public DocumentSnapshotThumbnail_Deleter idNotEq(long value) {
        return where(schema.id, "<>", value);
    }

    /**
     * The false flag makes an IN test over id; idNotIn passes true to negate it.
     */
    public DocumentSnapshotThumbnail_Deleter idIn(
            @NonNull
            Collection<Long> value) {
        return in(false, schema.id, value);
    }

    public DocumentSnapshotThumbnail_Deleter idNotIn(
            @NonNull
            Collection<Long> value) {
        return in(true, schema.id, value);
    }

    /**
     * The varargs form wraps the array with Arrays.asList and calls the Collection overload.
     */
    public final DocumentSnapshotThumbnail_Deleter idIn(
            @NonNull
            Long... value) {
        return idIn(Arrays.asList(value));
    }

    public final DocumentSnapshotThumbnail_Deleter idNotIn(
            @NonNull
            Long... value) {
        return idNotIn(Arrays.asList(value));
    }

    /**
     * Lt, Le, Gt and Ge map to <, <=, > and >= on id.
     */
    public DocumentSnapshotThumbnail_Deleter idLt(long value) {
        return where(schema.id, "<", value);
    }

    public DocumentSnapshotThumbnail_Deleter idLe(long value) {
        return where(schema.id, "<=", value);
    }

    public DocumentSnapshotThumbnail_Deleter idGt(long value) {
        return where(schema.id, ">", value);
    }

    public DocumentSnapshotThumbnail_Deleter idGe(long value) {
        return where(schema.id, ">=", value);
    }

    /**
     * Under SQL BETWEEN, idBetween(1, 3) targets ids 1, 2 and 3.
     */
    public DocumentSnapshotThumbnail_Deleter idBetween(long start, long end) {
        return whereBetween(schema.id, start, end);
    }
}
