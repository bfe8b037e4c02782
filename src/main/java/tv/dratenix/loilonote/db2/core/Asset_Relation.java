/*
 * Builds queries over Asset rows. Filter methods add conditions on serverId, remoteId,
 * lastAccessedAt or id, sort methods add order terms, and each returns this relation type so calls
 * can be chained. selector(), updater() and deleter() pass this relation to Asset_Selector,
 * Asset_Updater and Asset_Deleter, which then work from its state. The schema field supplies every
 * column. Timestamp values are converted to text through TypeAdapters before they are bound, the
 * same way as in Asset_Deleter.
 */
package tv.dratenix.loilonote.db2.core;

import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;

import com.github.gfx.android.orma.OrmaConnection;
import com.github.gfx.android.orma.Relation;

import tv.dratenix.loilonote.db2.TypeAdapters;

public class Asset_Relation extends Relation<Asset, Asset_Relation> {
    /**
     * Set once by either constructor. The selector, updater and deleter built from this relation
     * take their columns from it.
     */
    final Asset_Schema schema;

    public Asset_Relation(OrmaConnection conn, Asset_Schema schema) {
        super(conn);
        this.schema = schema;
    }

    /**
     * Copy constructor used by clone(). The superclass copies from the given relation and the
     * schema is taken from it, so the copy addresses the same table and columns.
     */
    public Asset_Relation(Asset_Relation relation) {
        super(relation);
        this.schema = relation.getSchema();
    }

    /**
     * Returns the concrete Asset_Relation type instead of Object and builds through the copy
     * constructor, so the clone starts from this relation's current state.
     */
    @Override
    public Asset_Relation clone() {
        return new Asset_Relation(this);
    }

    @NonNull
    @Override
    public Asset_Schema getSchema() {
        return schema;
    }

    /**
     * Reads the given asset again from the database by its id.
     */
    @NonNull
    @CheckResult
    public Asset reload(@NonNull Asset model) {
        // Starts from selector(), which is built on this relation, adds idEq with the model's id,
        // and returns what value() yields. The passed model is only read for its id and is not
        // changed here.
        return selector().idEq(model.getId()).value();
    }

    /**
     * Return a selector over this relation.
     */
    @NonNull
    @Override
    public Asset_Selector selector() {
        return new Asset_Selector(this);
    }

    /**
     * Return an updater over this relation.
     */
    @NonNull
    @Override
    public Asset_Updater updater() {
        return new Asset_Updater(this);
    }

    /**
     * Return a deleter over this relation.
     */
    @NonNull
    @Override
    public Asset_Deleter deleter() {
        // The Asset_Deleter(Asset_Relation) constructor takes this relation's schema, so deletes
        // address the same columns as the filters collected here.
        return new Asset_Deleter(this);
    }

    public Asset_Relation serverIdEq(long value) {
        return where(schema.serverId, "=", value);
    }

    public Asset_Relation serverIdNotEq(long value) {
        return where(schema.serverId, "<>", value);
    }

    /**
     * As in the deleter, in(false, ...) builds IN and in(true, ...) builds NOT IN. The NotIn
     * variant below differs only in that flag.
     */
    public Asset_Relation serverIdIn(@NonNull java.util.Collection<Long> values) {
        return in(false, schema.serverId, values);
    }

    public Asset_Relation serverIdNotIn(@NonNull java.util.Collection<Long> values) {
        return in(true, schema.serverId, values);
    }

    /**
     * Wraps the varargs with Arrays.asList and forwards to the Collection overload. For example,
     * serverIdIn(3L, 7L) matches serverId 3 or 7.
     */
    public final Asset_Relation serverIdIn(@NonNull Long... values) {
        return serverIdIn(java.util.Arrays.asList(values));
    }

    public final Asset_Relation serverIdNotIn(@NonNull Long... values) {
        return serverIdNotIn(java.util.Arrays.asList(values));
    }

    public Asset_Relation serverIdLt(long value) {
        return where(schema.serverId, "<", value);
    }

    public Asset_Relation serverIdLe(long value) {
        return where(schema.serverId, "<=", value);
    }

    public Asset_Relation serverIdGt(long value) {
        return where(schema.serverId, ">", value);
    }

    public Asset_Relation serverIdGe(long value) {
        return where(schema.serverId, ">=", value);
    }

    /**
     * Forwards both bounds to whereBetween unchanged. For example, serverIdBetween(10, 20)
     * restricts serverId with 10 as the low bound and 20 as the high bound.
     */
    public Asset_Relation serverIdBetween(long left, long right) {
        return whereBetween(schema.serverId, left, right);
    }

    /**
     * These null checks take no bound value. The operator string carries its own leading space,
     * unlike "=" and the other binary operators.
     */
    public Asset_Relation remoteIdIsNull() {
        return where(schema.remoteId, " IS NULL");
    }

    public Asset_Relation remoteIdIsNotNull() {
        return where(schema.remoteId, " IS NOT NULL");
    }

    /**
     * remoteId takes String values. Its ordering variants below pass String bounds as well.
     */
    public Asset_Relation remoteIdEq(@NonNull String value) {
        return where(schema.remoteId, "=", value);
    }

    public Asset_Relation remoteIdNotEq(@NonNull String value) {
        return where(schema.remoteId, "<>", value);
    }

    public Asset_Relation remoteIdIn(@NonNull java.util.Collection<String> values) {
        return in(false, schema.remoteId, values);
    }

    public Asset_Relation remoteIdNotIn(@NonNull java.util.Collection<String> values) {
        return in(true, schema.remoteId, values);
    }

    public final Asset_Relation remoteIdIn(@NonNull String... values) {
        return remoteIdIn(java.util.Arrays.asList(values));
    }

    public final Asset_Relation remoteIdNotIn(@NonNull String... values) {
        return remoteIdNotIn(java.util.Arrays.asList(values));
    }

    public Asset_Relation remoteIdLt(@NonNull String value) {
        return where(schema.remoteId, "<", value);
    }

    public Asset_Relation remoteIdLe(@NonNull String value) {
        return where(schema.remoteId, "<=", value);
    }

    public Asset_Relation remoteIdGt(@NonNull String value) {
        return where(schema.remoteId, ">", value);
    }

    public Asset_Relation remoteIdGe(@NonNull String value) {
        return where(schema.remoteId, ">=", value);
    }

    /**
     * The timestamp is serialized before binding, so the comparison is against the same text
     * layout that serializeSqlTimestamp writes for stored values.
     */
    public Asset_Relation lastAccessedAtEq(@NonNull java.sql.Timestamp value) {
        return where(schema.lastAccessedAt, "=", TypeAdapters.serializeSqlTimestamp(value));
    }

    public Asset_Relation lastAccessedAtNotEq(@NonNull java.sql.Timestamp value) {
        return where(schema.lastAccessedAt, "<>", TypeAdapters.serializeSqlTimestamp(value));
    }

    /**
     * The Func1 serializes each timestamp one by one, so every element of the IN list is in stored
     * text form.
     */
    public Asset_Relation lastAccessedAtIn(@NonNull java.util.Collection<java.sql.Timestamp> values) {
        return in(false, schema.lastAccessedAt, values, new rx.functions.Func1<java.sql.Timestamp, String>() {
            @Override
            public String call(java.sql.Timestamp value) {
                return TypeAdapters.serializeSqlTimestamp(value);
            }
        });
    }

    public Asset_Relation lastAccessedAtNotIn(@NonNull java.util.Collection<java.sql.Timestamp> values) {
        return in(true, schema.lastAccessedAt, values, new rx.functions.Func1<java.sql.Timestamp, String>() {
            @Override
            public String call(java.sql.Timestamp value) {
                return TypeAdapters.serializeSqlTimestamp(value);
            }
        });
    }

    /**
     * Wraps the array and delegates, so every vararg goes through the same Func1 serialization.
     */
    public final Asset_Relation lastAccessedAtIn(@NonNull java.sql.Timestamp... values) {
        return lastAccessedAtIn(java.util.Arrays.asList(values));
    }

    public final Asset_Relation lastAccessedAtNotIn(@NonNull java.sql.Timestamp... values) {
        return lastAccessedAtNotIn(java.util.Arrays.asList(values));
    }

    /**
     * The comparison runs on serialized text. Because year through second are written in fixed
     * width, text order follows time order for years 1 to 9999.
     */
    public Asset_Relation lastAccessedAtLt(@NonNull java.sql.Timestamp value) {
        return where(schema.lastAccessedAt, "<", TypeAdapters.serializeSqlTimestamp(value));
    }

    public Asset_Relation lastAccessedAtLe(@NonNull java.sql.Timestamp value) {
        return where(schema.lastAccessedAt, "<=", TypeAdapters.serializeSqlTimestamp(value));
    }

    public Asset_Relation lastAccessedAtGt(@NonNull java.sql.Timestamp value) {
        return where(schema.lastAccessedAt, ">", TypeAdapters.serializeSqlTimestamp(value));
    }

    public Asset_Relation lastAccessedAtGe(@NonNull java.sql.Timestamp value) {
        return where(schema.lastAccessedAt, ">=", TypeAdapters.serializeSqlTimestamp(value));
    }

    /**
     * Asset_Selector has its own idEq, and reload() calls that one on a fresh selector rather than
     * this method.
     */
    public Asset_Relation idEq(long value) {
        return where(schema.id, "=", value);
    }

    public Asset_Relation idNotEq(long value) {
        return where(schema.id, "<>", value);
    }

    public Asset_Relation idIn(@NonNull java.util.Collection<Long> values) {
        return in(false, schema.id, values);
    }

    public Asset_Relation idNotIn(@NonNull java.util.Collection<Long> values) {
        return in(true, schema.id, values);
    }

    public final Asset_Relation idIn(@NonNull Long... values) {
        return idIn(java.util.Arrays.asList(values));
    }

    public final Asset_Relation idNotIn(@NonNull Long... values) {
        return idNotIn(java.util.Arrays.asList(values));
    }

    public Asset_Relation idLt(long value) {
        return where(schema.id, "<", value);
    }

    public Asset_Relation idLe(long value) {
        return where(schema.id, "<=", value);
    }

    public Asset_Relation idGt(long value) {
        return where(schema.id, ">", value);
    }

    public Asset_Relation idGe(long value) {
        return where(schema.id, ">=", value);
    }

    /**
     * Like serverIdBetween, both bounds go to whereBetween unchanged. For example, idBetween(1,
     * 100) limits ids to that span.
     */
    public Asset_Relation idBetween(long left, long right) {
        return whereBetween(schema.id, left, right);
    }

    /**
     * Each sort method passes a term built from its schema column to orderBy. Asc and Desc differ
     * only in calling orderInAscending or orderInDescending.
     */
    public Asset_Relation orderByServerIdAsc() {
        return orderBy(schema.serverId.orderInAscending());
    }

    public Asset_Relation orderByServerIdDesc() {
        return orderBy(schema.serverId.orderInDescending());
    }

    public Asset_Relation orderByRemoteIdAsc() {
        return orderBy(schema.remoteId.orderInAscending());
    }

    public Asset_Relation orderByRemoteIdDesc() {
        return orderBy(schema.remoteId.orderInDescending());
    }

    /**
     * lastAccessedAt sorts on its stored text, which follows time order for the fixed-width layout
     * that serializeSqlTimestamp writes.
     */
    public Asset_Relation orderByLastAccessedAtAsc() {
        return orderBy(schema.lastAccessedAt.orderInAscending());
    }

    public Asset_Relation orderByLastAccessedAtDesc() {
        return orderBy(schema.lastAccessedAt.orderInDescending());
    }

    public Asset_Relation orderByIdAsc() {
        return orderBy(schema.id.orderInAscending());
    }

    /**
     * Descending on id puts the row with the largest id first.
     */
    public Asset_Relation orderByIdDesc() {
        return orderBy(schema.id.orderInDescending());
    }
}
