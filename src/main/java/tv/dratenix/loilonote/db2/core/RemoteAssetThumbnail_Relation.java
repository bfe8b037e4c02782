/*
 * Builds query conditions and sort orders over the RemoteAssetThumbnail table on top of Orma's
 * Relation, and hands out selector, updater and deleter objects created from this relation. Every
 * condition method ends in the inherited where, in or whereBetween, pairing a column from the
 * shared schema with an SQL operator and a value; the ordering methods pass a column's ascending
 * or descending order to orderBy. Timestamp arguments go through
 * TypeAdapters.serializeSqlTimestamp before reaching the base class, so they are compared in their
 * stored form. reload combines selector and idEq to read one row back.
 */
package tv.dratenix.loilonote.db2.core;

import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;

import com.github.gfx.android.orma.OrmaConnection;
import com.github.gfx.android.orma.Relation;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;

import rx.functions.Func1;

import tv.dratenix.loilonote.db2.TypeAdapters;

/**
 * The second type parameter is this class itself, so inherited methods such as where, in and
 * orderBy return RemoteAssetThumbnail_Relation and calls can be chained without casts.
 */
public class RemoteAssetThumbnail_Relation extends Relation<RemoteAssetThumbnail, RemoteAssetThumbnail_Relation> {

    /**
     * Supplies the column objects every condition and ordering method refers to; a copy made with
     * the copy constructor holds the same schema object as its source.
     */
    final RemoteAssetThumbnail_Schema schema;

    public RemoteAssetThumbnail_Relation(@NonNull OrmaConnection connection,
            @NonNull RemoteAssetThumbnail_Schema schema) {
        super(connection);
        this.schema = schema;
    }

    /**
     * The base class copies its own state from another, and the schema is taken from
     * another.getSchema() so the copy queries the same columns.
     */
    public RemoteAssetThumbnail_Relation(@NonNull RemoteAssetThumbnail_Relation another) {
        super(another);
        this.schema = another.getSchema();
    }

    /**
     * Goes through the copy constructor, so the clone keeps both the base-class state and the
     * schema of this relation.
     */
    @Override
    public RemoteAssetThumbnail_Relation clone() {
        return new RemoteAssetThumbnail_Relation(this);
    }

    @NonNull
    @Override
    public RemoteAssetThumbnail_Schema getSchema() {
        return schema;
    }

    /**
     * Only the model's id is read; the row is fetched again through a new selector filtered by
     * idEq, so values changed in the database since the model was loaded come back in a fresh
     * object rather than in the one passed in.
     */
    @CheckResult
    @NonNull
    public RemoteAssetThumbnail reload(@NonNull RemoteAssetThumbnail model) {
        return selector().idEq(model.getId()).value();
    }

    /**
     * The selector is built from this relation, so it starts from this relation's connection and
     * schema; updater and deleter below follow the same pattern.
     */
    @NonNull
    public RemoteAssetThumbnail_Selector selector() {
        return new RemoteAssetThumbnail_Selector(this);
    }

    @NonNull
    public RemoteAssetThumbnail_Updater updater() {
        return new RemoteAssetThumbnail_Updater(this);
    }

    @NonNull
    public RemoteAssetThumbnail_Deleter deleter() {
        return new RemoteAssetThumbnail_Deleter(this);
    }

    /**
     * Builds a condition of the form serverId = value; the NotEq, Lt, Le, Gt and Ge methods that
     * follow differ only in the operator string.
     */
    public RemoteAssetThumbnail_Relation serverIdEq(long serverId) {
        return where(schema.serverId, "=", serverId);
    }

    public RemoteAssetThumbnail_Relation serverIdNotEq(long serverId) {
        return where(schema.serverId, "<>", serverId);
    }

    /**
     * The first argument to in picks the form: false gives IN, and the NotIn variant passes true
     * for NOT IN over the same column and values.
     */
    public RemoteAssetThumbnail_Relation serverIdIn(@NonNull Collection<Long> serverIds) {
        return in(false, schema.serverId, serverIds);
    }

    public RemoteAssetThumbnail_Relation serverIdNotIn(@NonNull Collection<Long> serverIds) {
        return in(true, schema.serverId, serverIds);
    }

    /**
     * Varargs convenience: Arrays.asList wraps the array as a list and delegates to the Collection
     * overload, so serverIdIn(1L, 2L) builds the same condition as serverIdIn(Arrays.asList(1L,
     * 2L)).
     */
    public final RemoteAssetThumbnail_Relation serverIdIn(@NonNull Long ... serverIds) {
        return serverIdIn(Arrays.asList(serverIds));
    }

    public final RemoteAssetThumbnail_Relation serverIdNotIn(@NonNull Long ... serverIds) {
        return serverIdNotIn(Arrays.asList(serverIds));
    }

    public RemoteAssetThumbnail_Relation serverIdLt(long serverId) {
        return where(schema.serverId, "<", serverId);
    }

    public RemoteAssetThumbnail_Relation serverIdLe(long serverId) {
        return where(schema.serverId, "<=", serverId);
    }

    public RemoteAssetThumbnail_Relation serverIdGt(long serverId) {
        return where(schema.serverId, ">", serverId);
    }

    public RemoteAssetThumbnail_Relation serverIdGe(long serverId) {
        return where(schema.serverId, ">=", serverId);
    }

    /**
     * Both bounds are passed to whereBetween in the order given, for example serverIdBetween(10,
     * 20) sends 10 as the first bound and 20 as the second.
     */
    public RemoteAssetThumbnail_Relation serverIdBetween(long serverId1, long serverId2) {
        return whereBetween(schema.serverId, serverId1, serverId2);
    }

    /**
     * remoteAssetId is a String column, so these conditions compare text and the ordering
     * operators below follow the database's string comparison, not numeric order.
     */
    public RemoteAssetThumbnail_Relation remoteAssetIdEq(@NonNull String remoteAssetId) {
        return where(schema.remoteAssetId, "=", remoteAssetId);
    }

    public RemoteAssetThumbnail_Relation remoteAssetIdNotEq(@NonNull String remoteAssetId) {
        return where(schema.remoteAssetId, "<>", remoteAssetId);
    }

    public RemoteAssetThumbnail_Relation remoteAssetIdIn(@NonNull Collection<String> remoteAssetIds) {
        return in(false, schema.remoteAssetId, remoteAssetIds);
    }

    public RemoteAssetThumbnail_Relation remoteAssetIdNotIn(@NonNull Collection<String> remoteAssetIds) {
        return in(true, schema.remoteAssetId, remoteAssetIds);
    }

    public final RemoteAssetThumbnail_Relation remoteAssetIdIn(@NonNull String ... remoteAssetIds) {
        return remoteAssetIdIn(Arrays.asList(remoteAssetIds));
    }

    public final RemoteAssetThumbnail_Relation remoteAssetIdNotIn(@NonNull String ... remoteAssetIds) {
        return remoteAssetIdNotIn(Arrays.asList(remoteAssetIds));
    }

    /**
     * Text comparison: remoteAssetIdLt("b") matches values such as "a" or "ab" that sort before
     * "b".
     */
    public RemoteAssetThumbnail_Relation remoteAssetIdLt(@NonNull String remoteAssetId) {
        return where(schema.remoteAssetId, "<", remoteAssetId);
    }

    public RemoteAssetThumbnail_Relation remoteAssetIdLe(@NonNull String remoteAssetId) {
        return where(schema.remoteAssetId, "<=", remoteAssetId);
    }

    public RemoteAssetThumbnail_Relation remoteAssetIdGt(@NonNull String remoteAssetId) {
        return where(schema.remoteAssetId, ">", remoteAssetId);
    }

    public RemoteAssetThumbnail_Relation remoteAssetIdGe(@NonNull String remoteAssetId) {
        return where(schema.remoteAssetId, ">=", remoteAssetId);
    }

    /**
     * pageIndex conditions take an int, while the In variants take boxed Integer values because in
     * works on collections of objects.
     */
    public RemoteAssetThumbnail_Relation pageIndexEq(int pageIndex) {
        return where(schema.pageIndex, "=", pageIndex);
    }

    public RemoteAssetThumbnail_Relation pageIndexNotEq(int pageIndex) {
        return where(schema.pageIndex, "<>", pageIndex);
    }

    public RemoteAssetThumbnail_Relation pageIndexIn(@NonNull Collection<Integer> pageIndexes) {
        return in(false, schema.pageIndex, pageIndexes);
    }

    public RemoteAssetThumbnail_Relation pageIndexNotIn(@NonNull Collection<Integer> pageIndexes) {
        return in(true, schema.pageIndex, pageIndexes);
    }

    public final RemoteAssetThumbnail_Relation pageIndexIn(@NonNull Integer ... pageIndexes) {
        return pageIndexIn(Arrays.asList(pageIndexes));
    }

    public final RemoteAssetThumbnail_Relation pageIndexNotIn(@NonNull Integer ... pageIndexes) {
        return pageIndexNotIn(Arrays.asList(pageIndexes));
    }

    public RemoteAssetThumbnail_Relation pageIndexLt(int pageIndex) {
        return where(schema.pageIndex, "<", pageIndex);
    }

    public RemoteAssetThumbnail_Relation pageIndexLe(int pageIndex) {
        return where(schema.pageIndex, "<=", pageIndex);
    }

    public RemoteAssetThumbnail_Relation pageIndexGt(int pageIndex) {
        return where(schema.pageIndex, ">", pageIndex);
    }

    public RemoteAssetThumbnail_Relation pageIndexGe(int pageIndex) {
        return where(schema.pageIndex, ">=", pageIndex);
    }

    public RemoteAssetThumbnail_Relation pageIndexBetween(int pageIndex1, int pageIndex2) {
        return whereBetween(schema.pageIndex, pageIndex1, pageIndex2);
    }

    /**
     * The Timestamp is turned into its serialized form first, so equality is checked against the
     * value as stored, not against the Java object.
     */
    public RemoteAssetThumbnail_Relation lastAccessedAtEq(@NonNull Timestamp lastAccessedAt) {
        return where(schema.lastAccessedAt, "=", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    public RemoteAssetThumbnail_Relation lastAccessedAtNotEq(@NonNull Timestamp lastAccessedAt) {
        return where(schema.lastAccessedAt, "<>", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    /**
     * Unlike the plain in calls above, this one passes a Func1 that serializes each Timestamp in
     * the collection, so every listed value is converted the same way the single-value conditions
     * convert theirs.
     */
    public RemoteAssetThumbnail_Relation lastAccessedAtIn(@NonNull Collection<Timestamp> lastAccessedAts) {
        return in(false, schema.lastAccessedAt, lastAccessedAts, new Func1<Timestamp, String>() {
            @Override
            public String call(Timestamp value) {
                return TypeAdapters.serializeSqlTimestamp(value);
            }
        });
    }

    public RemoteAssetThumbnail_Relation lastAccessedAtNotIn(@NonNull Collection<Timestamp> lastAccessedAts) {
        return in(true, schema.lastAccessedAt, lastAccessedAts, new Func1<Timestamp, String>() {
            @Override
            public String call(Timestamp value) {
                return TypeAdapters.serializeSqlTimestamp(value);
            }
        });
    }

    /**
     * Delegates to the Collection overload, which applies the same per-element serialization.
     */
    public final RemoteAssetThumbnail_Relation lastAccessedAtIn(@NonNull Timestamp ... lastAccessedAts) {
        return lastAccessedAtIn(Arrays.asList(lastAccessedAts));
    }

    public final RemoteAssetThumbnail_Relation lastAccessedAtNotIn(@NonNull Timestamp ... lastAccessedAts) {
        return lastAccessedAtNotIn(Arrays.asList(lastAccessedAts));
    }

    /**
     * The operator is applied to the serialized values, so Lt, Le, Gt and Ge give time order only
     * as far as serializeSqlTimestamp produces strings that sort in time order.
     */
    public RemoteAssetThumbnail_Relation lastAccessedAtLt(@NonNull Timestamp lastAccessedAt) {
        return where(schema.lastAccessedAt, "<", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    public RemoteAssetThumbnail_Relation lastAccessedAtLe(@NonNull Timestamp lastAccessedAt) {
        return where(schema.lastAccessedAt, "<=", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    public RemoteAssetThumbnail_Relation lastAccessedAtGt(@NonNull Timestamp lastAccessedAt) {
        return where(schema.lastAccessedAt, ">", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    public RemoteAssetThumbnail_Relation lastAccessedAtGe(@NonNull Timestamp lastAccessedAt) {
        return where(schema.lastAccessedAt, ">=", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    /**
     * id is the column reload filters on through idEq.
     */
    public RemoteAssetThumbnail_Relation idEq(long id) {
        return where(schema.id, "=", id);
    }

    public RemoteAssetThumbnail_Relation idNotEq(long id) {
        return where(schema.id, "<>", id);
    }

    public RemoteAssetThumbnail_Relation idIn(@NonNull Collection<Long> ids) {
        return in(false, schema.id, ids);
    }

    public RemoteAssetThumbnail_Relation idNotIn(@NonNull Collection<Long> ids) {
        return in(true, schema.id, ids);
    }

    /**
     * Same wrapping as the other varargs methods: idIn(3L, 7L) becomes a two-element list passed
     * to the Collection overload.
     */
    public final RemoteAssetThumbnail_Relation idIn(@NonNull Long ... ids) {
        return idIn(Arrays.asList(ids));
    }

    public final RemoteAssetThumbnail_Relation idNotIn(@NonNull Long ... ids) {
        return idNotIn(Arrays.asList(ids));
    }

    public RemoteAssetThumbnail_Relation idLt(long id) {
        return where(schema.id, "<", id);
    }

    public RemoteAssetThumbnail_Relation idLe(long id) {
        return where(schema.id, "<=", id);
    }

    public RemoteAssetThumbnail_Relation idGt(long id) {
        return where(schema.id, ">", id);
    }

    public RemoteAssetThumbnail_Relation idGe(long id) {
        return where(schema.id, ">=", id);
    }

    public RemoteAssetThumbnail_Relation idBetween(long id1, long id2) {
        return whereBetween(schema.id, id1, id2);
    }

    /**
     * Each ordering method passes the schema column's ascending or descending order term to the
     * inherited orderBy.
     */
    public RemoteAssetThumbnail_Relation orderByServerIdAsc() {
        return orderBy(schema.serverId.orderInAscending());
    }

    public RemoteAssetThumbnail_Relation orderByServerIdDesc() {
        return orderBy(schema.serverId.orderInDescending());
    }

    public RemoteAssetThumbnail_Relation orderByRemoteAssetIdAsc() {
        return orderBy(schema.remoteAssetId.orderInAscending());
    }

    public RemoteAssetThumbnail_Relation orderByRemoteAssetIdDesc() {
        return orderBy(schema.remoteAssetId.orderInDescending());
    }

    public RemoteAssetThumbnail_Relation orderByPageIndexAsc() {
        return orderBy(schema.pageIndex.orderInAscending());
    }

    public RemoteAssetThumbnail_Relation orderByPageIndexDesc() {
        return orderBy(schema.pageIndex.orderInDescending());
    }

    /**
     * Sorting happens on the stored timestamp form, the same form the lastAccessedAt conditions
     * compare against.
     */
    public RemoteAssetThumbnail_Relation orderByLastAccessedAtAsc() {
        return orderBy(schema.lastAccessedAt.orderInAscending());
    }

    public RemoteAssetThumbnail_Relation orderByLastAccessedAtDesc() {
        return orderBy(schema.lastAccessedAt.orderInDescending());
    }

    /**
     * Sorting by id gives the rows a fixed order, which another ordering method can use for rows
     * that share its value if orderBy is called after it.
     */
    public RemoteAssetThumbnail_Relation orderByIdAsc() {
        return orderBy(schema.id.orderInAscending());
    }

    public RemoteAssetThumbnail_Relation orderByIdDesc() {
        return orderBy(schema.id.orderInDescending());
    }


}
