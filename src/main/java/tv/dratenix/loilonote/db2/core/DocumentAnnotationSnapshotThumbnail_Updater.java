/*
 * Builds one UPDATE over the thumbnail table through chained calls: setter methods put new column
 * values into the inherited contents store, and condition methods add WHERE terms through the
 * inherited where, in and whereBetween helpers. Every method returns an updater typed as this
 * class, so setters and conditions can be mixed in any order before the base class runs the
 * statement. Timestamp columns pass through TypeAdapters.serializeSqlTimestamp on both sides, so a
 * written value and a compared value take the same serialized form. The column references for all
 * conditions come from the one schema object the instance holds.
 */
package tv.dratenix.loilonote.db2.core;

import android.support.annotation.NonNull;

import com.github.gfx.android.orma.OrmaConnection;
import com.github.gfx.android.orma.Updater;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;

import rx.functions.Func1;

import tv.dratenix.loilonote.db2.TypeAdapters;

/**
 * Binds the generic Updater to the thumbnail model and to itself as the second type argument,
 * which is what lets inherited helpers such as where return this subclass instead of the base
 * type.
 */
public class DocumentAnnotationSnapshotThumbnail_Updater extends Updater<DocumentAnnotationSnapshotThumbnail, DocumentAnnotationSnapshotThumbnail_Updater> {
    /**
     * Set once by either constructor and never reassigned; every condition method reads its column
     * objects from it, and getSchema exposes it.
     */
    final DocumentAnnotationSnapshotThumbnail_Schema schema;

    /**
     * Starts from a bare connection, so the caller supplies the schema whose columns the
     * conditions will name.
     */
    public DocumentAnnotationSnapshotThumbnail_Updater(OrmaConnection conn, DocumentAnnotationSnapshotThumbnail_Schema schema) {
        super(conn);
        this.schema = schema;
    }

    /**
     * Starts from an existing relation and takes the schema from that relation, so the columns
     * used here are the ones the relation was built on.
     */
    public DocumentAnnotationSnapshotThumbnail_Updater(DocumentAnnotationSnapshotThumbnail_Relation relation) {
        super(relation);
        schema = relation.getSchema();
    }

    /**
     * Overrides the base accessor so callers get the concrete schema type without a cast.
     */
    @Override
    @NonNull
    public DocumentAnnotationSnapshotThumbnail_Schema getSchema() {
        return schema;
    }

    /**
     * Each setter stores its value keyed by the backquoted column name, which SQLite reads as a
     * quoted identifier, and returns this so calls chain.
     */
    public DocumentAnnotationSnapshotThumbnail_Updater serverId(long x) {
        contents.put("`serverId`", x);
        return this;
    }

    public DocumentAnnotationSnapshotThumbnail_Updater remoteId(long x) {
        contents.put("`remoteId`", x);
        return this;
    }

    /**
     * The int is stored as given; nothing here checks its range, so a negative page index reaches
     * the database unchanged.
     */
    public DocumentAnnotationSnapshotThumbnail_Updater pageIndex(int x) {
        contents.put("`pageIndex`", x);
        return this;
    }

    public DocumentAnnotationSnapshotThumbnail_Updater snapshotId(long x) {
        contents.put("`snapshotId`", x);
        return this;
    }

    /**
     * NonNull only annotates the parameter; nothing here rejects a null at runtime, so callers
     * must keep to it.
     */
    public DocumentAnnotationSnapshotThumbnail_Updater sizeType(@NonNull String x) {
        contents.put("`sizeType`", x);
        return this;
    }

    public DocumentAnnotationSnapshotThumbnail_Updater fileExtension(@NonNull String x) {
        contents.put("`fileExtension`", x);
        return this;
    }

    public DocumentAnnotationSnapshotThumbnail_Updater byteLength(long x) {
        contents.put("`byteLength`", x);
        return this;
    }

    /**
     * The Timestamp is not stored directly: it is first turned into the serialized form
     * TypeAdapters defines, the same form the timestamp conditions below compare against.
     */
    public DocumentAnnotationSnapshotThumbnail_Updater createdAt(@NonNull Timestamp x) {
        contents.put("`createdAt`", TypeAdapters.serializeSqlTimestamp(x));
        return this;
    }

    /**
     * Writes lastAccessedAt in serialized form; pairing it with, say, idEq(7) limits the change to
     * rows whose id is 7.
     */
    public DocumentAnnotationSnapshotThumbnail_Updater lastAccessedAt(@NonNull Timestamp x) {
        contents.put("`lastAccessedAt`", TypeAdapters.serializeSqlTimestamp(x));
        return this;
    }


    /**
     * Conditions start here; each passes the schema column, an SQL operator string and the value
     * to the inherited where. For example serverIdNotEq(5) adds a term comparing serverId with 5
     * using <>.
     */
    public DocumentAnnotationSnapshotThumbnail_Updater serverIdEq(long value) {
        return where(schema.serverId, "=", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Updater serverIdNotEq(long value) {
        return where(schema.serverId, "<>", value);
    }

    /**
     * The boolean passed to in selects negation: false is used by the In methods and true by the
     * paired NotIn methods.
     */
    public DocumentAnnotationSnapshotThumbnail_Updater serverIdIn(@NonNull Collection<Long> values) {
        return in(false, schema.serverId, values);
    }

    public DocumentAnnotationSnapshotThumbnail_Updater serverIdNotIn(@NonNull Collection<Long> values) {
        return in(true, schema.serverId, values);
    }

    /**
     * Varargs form: Arrays.asList wraps the array as a fixed-size list view and defers to the
     * Collection overload, so serverIdIn(1L, 2L, 3L) behaves like serverIdIn on a list of 1, 2 and
     * 3. Declared final so subclasses cannot change this delegation.
     */
    public final DocumentAnnotationSnapshotThumbnail_Updater serverIdIn(@NonNull Long... values) {
        return serverIdIn(Arrays.asList(values));
    }

    public final DocumentAnnotationSnapshotThumbnail_Updater serverIdNotIn(@NonNull Long... values) {
        return serverIdNotIn(Arrays.asList(values));
    }

    public DocumentAnnotationSnapshotThumbnail_Updater serverIdLt(long value) {
        return where(schema.serverId, "<", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Updater serverIdLe(long value) {
        return where(schema.serverId, "<=", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Updater serverIdGt(long value) {
        return where(schema.serverId, ">", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Updater serverIdGe(long value) {
        return where(schema.serverId, ">=", value);
    }

    /**
     * Both bounds go to the inherited whereBetween in lower, upper order; swapped arguments are
     * not reordered here.
     */
    public DocumentAnnotationSnapshotThumbnail_Updater serverIdBetween(long lower, long upper) {
        return whereBetween(schema.serverId, lower, upper);
    }

    /**
     * The remoteId conditions repeat the serverId set operator for operator, differing only in the
     * schema column they name.
     */
    public DocumentAnnotationSnapshotThumbnail_Updater remoteIdEq(long value) {
        return where(schema.remoteId, "=", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Updater remoteIdNotEq(long value) {
        return where(schema.remoteId, "<>", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Updater remoteIdIn(@NonNull Collection<Long> values) {
        return in(false, schema.remoteId, values);
    }

    public DocumentAnnotationSnapshotThumbnail_Updater remoteIdNotIn(@NonNull Collection<Long> values) {
        return in(true, schema.remoteId, values);
    }

    public final DocumentAnnotationSnapshotThumbnail_Updater remoteIdIn(@NonNull Long... values) {
        return remoteIdIn(Arrays.asList(values));
    }

    public final DocumentAnnotationSnapshotThumbnail_Updater remoteIdNotIn(@NonNull Long... values) {
        return remoteIdNotIn(Arrays.asList(values));
    }

    public DocumentAnnotationSnapshotThumbnail_Updater remoteIdLt(long value) {
        return where(schema.remoteId, "<", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Updater remoteIdLe(long value) {
        return where(schema.remoteId, "<=", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Updater remoteIdGt(long value) {
        return where(schema.remoteId, ">", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Updater remoteIdGe(long value) {
        return where(schema.remoteId, ">=", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Updater remoteIdBetween(long lower, long upper) {
        return whereBetween(schema.remoteId, lower, upper);
    }

    /**
     * pageIndex conditions take int and Integer values to match the int setter, so a long argument
     * needs an explicit cast.
     */
    public DocumentAnnotationSnapshotThumbnail_Updater pageIndexEq(int value) {
        return where(schema.pageIndex, "=", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Updater pageIndexNotEq(int value) {
        return where(schema.pageIndex, "<>", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Updater pageIndexIn(@NonNull Collection<Integer> values) {
        return in(false, schema.pageIndex, values);
    }

    public DocumentAnnotationSnapshotThumbnail_Updater pageIndexNotIn(@NonNull Collection<Integer> values) {
        return in(true, schema.pageIndex, values);
    }

    public final DocumentAnnotationSnapshotThumbnail_Updater pageIndexIn(@NonNull Integer... values) {
        return pageIndexIn(Arrays.asList(values));
    }

    public final DocumentAnnotationSnapshotThumbnail_Updater pageIndexNotIn(@NonNull Integer... values) {
        return pageIndexNotIn(Arrays.asList(values));
    }

    public DocumentAnnotationSnapshotThumbnail_Updater pageIndexLt(int value) {
        return where(schema.pageIndex, "<", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Updater pageIndexLe(int value) {
        return where(schema.pageIndex, "<=", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Updater pageIndexGt(int value) {
        return where(schema.pageIndex, ">", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Updater pageIndexGe(int value) {
        return where(schema.pageIndex, ">=", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Updater pageIndexBetween(int lower, int upper) {
        return whereBetween(schema.pageIndex, lower, upper);
    }

    /**
     * snapshotId conditions follow the same pattern, letting one update target every row whose
     * snapshot id is in a given set, for example snapshotIdIn(10L, 11L).
     */
    public DocumentAnnotationSnapshotThumbnail_Updater snapshotIdEq(long value) {
        return where(schema.snapshotId, "=", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Updater snapshotIdNotEq(long value) {
        return where(schema.snapshotId, "<>", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Updater snapshotIdIn(@NonNull Collection<Long> values) {
        return in(false, schema.snapshotId, values);
    }

    public DocumentAnnotationSnapshotThumbnail_Updater snapshotIdNotIn(@NonNull Collection<Long> values) {
        return in(true, schema.snapshotId, values);
    }

    public final DocumentAnnotationSnapshotThumbnail_Updater snapshotIdIn(@NonNull Long... values) {
        return snapshotIdIn(Arrays.asList(values));
    }

    public final DocumentAnnotationSnapshotThumbnail_Updater snapshotIdNotIn(@NonNull Long... values) {
        return snapshotIdNotIn(Arrays.asList(values));
    }

    public DocumentAnnotationSnapshotThumbnail_Updater snapshotIdLt(long value) {
        return where(schema.snapshotId, "<", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Updater snapshotIdLe(long value) {
        return where(schema.snapshotId, "<=", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Updater snapshotIdGt(long value) {
        return where(schema.snapshotId, ">", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Updater snapshotIdGe(long value) {
        return where(schema.snapshotId, ">=", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Updater snapshotIdBetween(long lower, long upper) {
        return whereBetween(schema.snapshotId, lower, upper);
    }

    /**
     * Timestamp conditions serialize the argument before comparing so it matches what the setters
     * wrote; ordering with <, <=, > and >= therefore follows the order of the serialized values,
     * not of the Timestamp objects.
     */
    public DocumentAnnotationSnapshotThumbnail_Updater lastAccessedAtEq(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, "=", TypeAdapters.serializeSqlTimestamp(value));
    }

    public DocumentAnnotationSnapshotThumbnail_Updater lastAccessedAtNotEq(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, "<>", TypeAdapters.serializeSqlTimestamp(value));
    }

    public DocumentAnnotationSnapshotThumbnail_Updater lastAccessedAtIn(@NonNull Collection<Timestamp> values) {
        // in receives a converter here because the collection holds Timestamps rather than
        // column-ready values; the anonymous Func1 maps each element through the same serializer
        // the setters use.
        return in(false, schema.lastAccessedAt, values, new Func1<Timestamp, String>() {
            @Override
            public String call(Timestamp x) {
                return TypeAdapters.serializeSqlTimestamp(x);
            }
        });
    }

    public DocumentAnnotationSnapshotThumbnail_Updater lastAccessedAtNotIn(@NonNull Collection<Timestamp> values) {
        return in(true, schema.lastAccessedAt, values, new Func1<Timestamp, String>() {
            @Override
            public String call(Timestamp x) {
                return TypeAdapters.serializeSqlTimestamp(x);
            }
        });
    }

    /**
     * Arrays.asList keeps argument order; the per-element conversion happens later inside the
     * Collection overload.
     */
    public final DocumentAnnotationSnapshotThumbnail_Updater lastAccessedAtIn(@NonNull Timestamp... values) {
        return lastAccessedAtIn(Arrays.asList(values));
    }

    public final DocumentAnnotationSnapshotThumbnail_Updater lastAccessedAtNotIn(@NonNull Timestamp... values) {
        return lastAccessedAtNotIn(Arrays.asList(values));
    }

    /**
     * For example lastAccessedAtLt(t) selects rows whose stored serialized time sorts before the
     * serialized form of t.
     */
    public DocumentAnnotationSnapshotThumbnail_Updater lastAccessedAtLt(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, "<", TypeAdapters.serializeSqlTimestamp(value));
    }

    public DocumentAnnotationSnapshotThumbnail_Updater lastAccessedAtLe(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, "<=", TypeAdapters.serializeSqlTimestamp(value));
    }

    public DocumentAnnotationSnapshotThumbnail_Updater lastAccessedAtGt(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, ">", TypeAdapters.serializeSqlTimestamp(value));
    }

    public DocumentAnnotationSnapshotThumbnail_Updater lastAccessedAtGe(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, ">=", TypeAdapters.serializeSqlTimestamp(value));
    }

    /**
     * id has conditions but no setter in this class, so updates can filter on it without changing
     * it.
     */
    public DocumentAnnotationSnapshotThumbnail_Updater idEq(long value) {
        return where(schema.id, "=", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Updater idNotEq(long value) {
        return where(schema.id, "<>", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Updater idIn(@NonNull Collection<Long> values) {
        return in(false, schema.id, values);
    }

    public DocumentAnnotationSnapshotThumbnail_Updater idNotIn(@NonNull Collection<Long> values) {
        return in(true, schema.id, values);
    }

    /**
     * idIn(3L, 8L) wraps the two values into a list and forwards to idIn(Collection), which calls
     * in with negation false.
     */
    public final DocumentAnnotationSnapshotThumbnail_Updater idIn(@NonNull Long... values) {
        return idIn(Arrays.asList(values));
    }

    public final DocumentAnnotationSnapshotThumbnail_Updater idNotIn(@NonNull Long... values) {
        return idNotIn(Arrays.asList(values));
    }

    public DocumentAnnotationSnapshotThumbnail_Updater idLt(long value) {
        return where(schema.id, "<", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Updater idLe(long value) {
        return where(schema.id, "<=", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Updater idGt(long value) {
        return where(schema.id, ">", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Updater idGe(long value) {
        return where(schema.id, ">=", value);
    }

    /**
     * Like every condition here it returns the result of the inherited call, so a chain can
     * continue with more setters or conditions afterward.
     */
    public DocumentAnnotationSnapshotThumbnail_Updater idBetween(long lower, long upper) {
        return whereBetween(schema.id, lower, upper);
    }
}
