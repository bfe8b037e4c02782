/*
 * Builds the conditions of a delete on Asset rows. Each filter method adds one condition on
 * serverId, remoteId, lastAccessedAt or id and returns this deleter type, so calls can be chained.
 * A deleter is made either from a connection and a schema, or from an Asset_Relation whose schema
 * it takes over. Every condition names its column through the shared schema field. Timestamp
 * conditions first pass through TypeAdapters.serializeSqlTimestamp, so their bounds have the same
 * text form the column stores.
 */
package tv.dratenix.loilonote.db2.core;

import android.support.annotation.NonNull;

import com.github.gfx.android.orma.Deleter;
import com.github.gfx.android.orma.OrmaConnection;

import tv.dratenix.loilonote.db2.TypeAdapters;

/**
 * Deleter for {@link Asset}.
 */
public class Asset_Deleter extends Deleter<Asset, Asset_Deleter> {
    /**
     * All column references come from this field. It is set once in a constructor, so a deleter
     * built from a relation uses that relation's schema.
     */
    final Asset_Schema schema;

    public Asset_Deleter(OrmaConnection conn, Asset_Schema schema) {
        super(conn);
        this.schema = schema;
    }

    /**
     * Hands the relation to the superclass and copies its schema. This is the constructor
     * Asset_Relation.deleter() calls, so the delete works from that relation's state and columns.
     */
    public Asset_Deleter(Asset_Relation relation) {
        super(relation);
        this.schema = relation.getSchema();
    }

    @Override
    @NonNull
    public Asset_Schema getSchema() {
        return schema;
    }

    public Asset_Deleter serverIdEq(long value) {
        return where(schema.serverId, "=", value);
    }

    public Asset_Deleter serverIdNotEq(long value) {
        return where(schema.serverId, "<>", value);
    }

    /**
     * The first argument of in() picks the negated form. It is false here for IN and true in
     * serverIdNotIn for NOT IN. The collection is passed on unchanged.
     */
    public Asset_Deleter serverIdIn(@NonNull java.util.Collection<Long> values) {
        return in(false, schema.serverId, values);
    }

    public Asset_Deleter serverIdNotIn(@NonNull java.util.Collection<Long> values) {
        return in(true, schema.serverId, values);
    }

    /**
     * The varargs form wraps the array with Arrays.asList and delegates to the Collection
     * overload. For example, serverIdIn(1L, 2L) does the same as serverIdIn(Arrays.asList(1L,
     * 2L)).
     */
    public final Asset_Deleter serverIdIn(@NonNull Long... values) {
        return serverIdIn(java.util.Arrays.asList(values));
    }

    public final Asset_Deleter serverIdNotIn(@NonNull Long... values) {
        return serverIdNotIn(java.util.Arrays.asList(values));
    }

    public Asset_Deleter serverIdLt(long value) {
        return where(schema.serverId, "<", value);
    }

    public Asset_Deleter serverIdLe(long value) {
        return where(schema.serverId, "<=", value);
    }

    public Asset_Deleter serverIdGt(long value) {
        return where(schema.serverId, ">", value);
    }

    public Asset_Deleter serverIdGe(long value) {
        return where(schema.serverId, ">=", value);
    }

    /**
     * The two bounds go to whereBetween as given. For example, serverIdBetween(10, 20) uses 10 as
     * the low bound and 20 as the high bound of serverId.
     */
    public Asset_Deleter serverIdBetween(long left, long right) {
        return whereBetween(schema.serverId, left, right);
    }

    /**
     * The operator text starts with a space and carries no bound value, unlike the binary
     * comparisons, which pass an operator such as "=" and a value.
     */
    public Asset_Deleter remoteIdIsNull() {
        return where(schema.remoteId, " IS NULL");
    }

    public Asset_Deleter remoteIdIsNotNull() {
        return where(schema.remoteId, " IS NOT NULL");
    }

    /**
     * remoteId conditions take String values. The Lt, Le, Gt and Ge variants below pass String
     * bounds in the same way.
     */
    public Asset_Deleter remoteIdEq(@NonNull String value) {
        return where(schema.remoteId, "=", value);
    }

    public Asset_Deleter remoteIdNotEq(@NonNull String value) {
        return where(schema.remoteId, "<>", value);
    }

    public Asset_Deleter remoteIdIn(@NonNull java.util.Collection<String> values) {
        return in(false, schema.remoteId, values);
    }

    public Asset_Deleter remoteIdNotIn(@NonNull java.util.Collection<String> values) {
        return in(true, schema.remoteId, values);
    }

    /**
     * Same wrapping as serverIdIn(Long...). Each vararg string becomes one element of the IN list.
     */
    public final Asset_Deleter remoteIdIn(@NonNull String... values) {
        return remoteIdIn(java.util.Arrays.asList(values));
    }

    public final Asset_Deleter remoteIdNotIn(@NonNull String... values) {
        return remoteIdNotIn(java.util.Arrays.asList(values));
    }

    public Asset_Deleter remoteIdLt(@NonNull String value) {
        return where(schema.remoteId, "<", value);
    }

    public Asset_Deleter remoteIdLe(@NonNull String value) {
        return where(schema.remoteId, "<=", value);
    }

    public Asset_Deleter remoteIdGt(@NonNull String value) {
        return where(schema.remoteId, ">", value);
    }

    public Asset_Deleter remoteIdGe(@NonNull String value) {
        return where(schema.remoteId, ">=", value);
    }

    /**
     * The timestamp is serialized before binding, so it is compared in the text form the column
     * holds. For example, a value with zero nanoseconds is written ending in ".0".
     */
    public Asset_Deleter lastAccessedAtEq(@NonNull java.sql.Timestamp value) {
        return where(schema.lastAccessedAt, "=", TypeAdapters.serializeSqlTimestamp(value));
    }

    public Asset_Deleter lastAccessedAtNotEq(@NonNull java.sql.Timestamp value) {
        return where(schema.lastAccessedAt, "<>", TypeAdapters.serializeSqlTimestamp(value));
    }

    /**
     * in() gets a Func1 that turns each timestamp into its serialized string. The IN list is then
     * compared in the same text form as lastAccessedAtEq.
     */
    public Asset_Deleter lastAccessedAtIn(@NonNull java.util.Collection<java.sql.Timestamp> values) {
        return in(false, schema.lastAccessedAt, values, new rx.functions.Func1<java.sql.Timestamp, String>() {
            @Override
            public String call(java.sql.Timestamp value) {
                return TypeAdapters.serializeSqlTimestamp(value);
            }
        });
    }

    public Asset_Deleter lastAccessedAtNotIn(@NonNull java.util.Collection<java.sql.Timestamp> values) {
        return in(true, schema.lastAccessedAt, values, new rx.functions.Func1<java.sql.Timestamp, String>() {
            @Override
            public String call(java.sql.Timestamp value) {
                return TypeAdapters.serializeSqlTimestamp(value);
            }
        });
    }

    /**
     * Wraps the array and delegates, so every element goes through the same Func1 serialization as
     * the Collection overload.
     */
    public final Asset_Deleter lastAccessedAtIn(@NonNull java.sql.Timestamp... values) {
        return lastAccessedAtIn(java.util.Arrays.asList(values));
    }

    public final Asset_Deleter lastAccessedAtNotIn(@NonNull java.sql.Timestamp... values) {
        return lastAccessedAtNotIn(java.util.Arrays.asList(values));
    }

    /**
     * Ordering comparisons run on the serialized text. Timestamp.toString writes year, month, day,
     * hour, minute and second in fixed width, so for years 1 to 9999, text order matches time
     * order down to the second.
     */
    public Asset_Deleter lastAccessedAtLt(@NonNull java.sql.Timestamp value) {
        return where(schema.lastAccessedAt, "<", TypeAdapters.serializeSqlTimestamp(value));
    }

    public Asset_Deleter lastAccessedAtLe(@NonNull java.sql.Timestamp value) {
        return where(schema.lastAccessedAt, "<=", TypeAdapters.serializeSqlTimestamp(value));
    }

    public Asset_Deleter lastAccessedAtGt(@NonNull java.sql.Timestamp value) {
        return where(schema.lastAccessedAt, ">", TypeAdapters.serializeSqlTimestamp(value));
    }

    public Asset_Deleter lastAccessedAtGe(@NonNull java.sql.Timestamp value) {
        return where(schema.lastAccessedAt, ">=", TypeAdapters.serializeSqlTimestamp(value));
    }

    /**
     * Filters on the id column, the same column Asset_Relation.reload looks up by. idEq(n)
     * therefore targets the row that reload would read for a model whose id is n.
     */
    public Asset_Deleter idEq(long value) {
        return where(schema.id, "=", value);
    }

    public Asset_Deleter idNotEq(long value) {
        return where(schema.id, "<>", value);
    }

    public Asset_Deleter idIn(@NonNull java.util.Collection<Long> values) {
        return in(false, schema.id, values);
    }

    public Asset_Deleter idNotIn(@NonNull java.util.Collection<Long> values) {
        return in(true, schema.id, values);
    }

    public final Asset_Deleter idIn(@NonNull Long... values) {
        return idIn(java.util.Arrays.asList(values));
    }

    public final Asset_Deleter idNotIn(@NonNull Long... values) {
        return idNotIn(java.util.Arrays.asList(values));
    }

    public Asset_Deleter idLt(long value) {
        return where(schema.id, "<", value);
    }

    public Asset_Deleter idLe(long value) {
        return where(schema.id, "<=", value);
    }

    public Asset_Deleter idGt(long value) {
        return where(schema.id, ">", value);
    }

    public Asset_Deleter idGe(long value) {
        return where(schema.id, ">=", value);
    }

    /**
     * Passes both bounds to whereBetween unchanged, like serverIdBetween. For example,
     * idBetween(1, 100) restricts the delete to ids bounded by 1 and 100.
     */
    public Asset_Deleter idBetween(long left, long right) {
        return whereBetween(schema.id, left, right);
    }
}
