/*
 * Builds filtered and ordered queries over stored thumbnail rows on top of the Orma Relation base
 * class, using four columns: local asset, page index, last-access time and id. Each condition
 * method passes a schema column, an SQL operator and a value to the inherited where, in or
 * whereBetween. Each ordering method passes a column's ascending or descending term to orderBy.
 * Timestamp values are turned into strings by TypeAdapters before they reach the query. The
 * selector, updater and deleter factories are handed this relation, and reload runs a selector
 * narrowed to one id.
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
 * The class passes itself as the second type argument of Relation, so inherited calls such as
 * where and orderBy return LocalAssetThumbnail_Relation and chains keep the column-specific
 * methods.
 */
public class LocalAssetThumbnail_Relation extends Relation<LocalAssetThumbnail, LocalAssetThumbnail_Relation> {

    /**
     * Supplies the column definitions used by every condition and ordering method; it is set once
     * in either constructor and never reassigned.
     */
    final LocalAssetThumbnail_Schema schema;

    /**
     * Starts a relation over a connection; the schema given here supplies every column the filters
     * refer to.
     */
    public LocalAssetThumbnail_Relation(OrmaConnection conn, LocalAssetThumbnail_Schema schema) {
        super(conn);
        this.schema = schema;
    }

    /**
     * The base class receives the source relation, and the schema is read through getSchema so the
     * copy filters the same columns.
     */
    public LocalAssetThumbnail_Relation(LocalAssetThumbnail_Relation relation) {
        super(relation);
        this.schema = relation.getSchema();
    }

    /**
     * Delegates to the copy constructor, so a clone keeps the schema of the relation it came from.
     */
    @Override
    public LocalAssetThumbnail_Relation clone() {
        return new LocalAssetThumbnail_Relation(this);
    }

    @NonNull
    @Override
    public LocalAssetThumbnail_Schema getSchema() {
        return schema;
    }

    /**
     * Reloads the LocalAssetThumbnail model.
     * @return A reloaded LocalAssetThumbnail model.
     */
    @CheckResult
    @NonNull
    public LocalAssetThumbnail reload(@NonNull LocalAssetThumbnail model) {
        // Only the model's id is used: a new selector is narrowed to that id with idEq and its
        // single value is returned, so field changes made on the passed model do not carry into
        // the result.
        return selector().idEq(model.getId()).value();
    }

    /**
     * Returns a selector to retrieve a list of LocalAssetThumbnail matched with the conditions
     * @return A new selector
     */
    @NonNull
    @Override
    public LocalAssetThumbnail_Selector selector() {
        // A new selector is created on every call and is handed this relation as its source.
        return new LocalAssetThumbnail_Selector(this);
    }

    /**
     * Returns an updater for this relation.
     * @return A new updater
     */
    @NonNull
    @Override
    public LocalAssetThumbnail_Updater updater() {
        // Like selector, a new updater is built on every call from this relation.
        return new LocalAssetThumbnail_Updater(this);
    }

    /**
     * Returns a deleter for this relation.
     * @return A new deleter
     */
    @NonNull
    @Override
    public LocalAssetThumbnail_Deleter deleter() {
        return new LocalAssetThumbnail_Deleter(this);
    }

    /* Conditions for localAssetId */
    public LocalAssetThumbnail_Relation localAssetIdEq(long value) {
        // The long is passed to where as it is, unlike the timestamp conditions below, which
        // serialize first.
        return where(schema.localAssetId, "=", value);
    }

    public LocalAssetThumbnail_Relation localAssetIdNotEq(long value) {
        return where(schema.localAssetId, "<>", value);
    }

    public LocalAssetThumbnail_Relation localAssetIdIn(@NonNull Collection<Long> values) {
        // The boolean chooses the form: false, as here, keeps rows whose localAssetId is in the
        // collection, and true, as in localAssetIdNotIn, keeps those whose value is not.
        return in(false, schema.localAssetId, values);
    }

    public LocalAssetThumbnail_Relation localAssetIdNotIn(@NonNull Collection<Long> values) {
        return in(true, schema.localAssetId, values);
    }

    /**
     * Arrays.asList wraps the array as a fixed-size list, so localAssetIdIn(3L, 5L) behaves like
     * localAssetIdIn with a two-element list, and a call with no arguments passes an empty list.
     */
    public final LocalAssetThumbnail_Relation localAssetIdIn(@NonNull Long... values) {
        return localAssetIdIn(Arrays.asList(values));
    }

    public final LocalAssetThumbnail_Relation localAssetIdNotIn(@NonNull Long... values) {
        return localAssetIdNotIn(Arrays.asList(values));
    }

    public LocalAssetThumbnail_Relation localAssetIdLt(long value) {
        return where(schema.localAssetId, "<", value);
    }

    public LocalAssetThumbnail_Relation localAssetIdLe(long value) {
        return where(schema.localAssetId, "<=", value);
    }

    public LocalAssetThumbnail_Relation localAssetIdGt(long value) {
        return where(schema.localAssetId, ">", value);
    }

    public LocalAssetThumbnail_Relation localAssetIdGe(long value) {
        return where(schema.localAssetId, ">=", value);
    }

    /**
     * Start and end go to whereBetween in that order, and nothing here checks that start is not
     * greater than end.
     */
    public LocalAssetThumbnail_Relation localAssetIdBetween(long start, long end) {
        return whereBetween(schema.localAssetId, start, end);
    }

    /* Conditions for pageIndex */
    public LocalAssetThumbnail_Relation pageIndexEq(int value) {
        // These mirror the localAssetId conditions but take int, and their varargs forms take
        // boxed Integer values.
        return where(schema.pageIndex, "=", value);
    }

    public LocalAssetThumbnail_Relation pageIndexNotEq(int value) {
        return where(schema.pageIndex, "<>", value);
    }

    public LocalAssetThumbnail_Relation pageIndexIn(@NonNull Collection<Integer> values) {
        return in(false, schema.pageIndex, values);
    }

    public LocalAssetThumbnail_Relation pageIndexNotIn(@NonNull Collection<Integer> values) {
        return in(true, schema.pageIndex, values);
    }

    public final LocalAssetThumbnail_Relation pageIndexIn(@NonNull Integer... values) {
        return pageIndexIn(Arrays.asList(values));
    }

    public final LocalAssetThumbnail_Relation pageIndexNotIn(@NonNull Integer... values) {
        return pageIndexNotIn(Arrays.asList(values));
    }

    public LocalAssetThumbnail_Relation pageIndexLt(int value) {
        return where(schema.pageIndex, "<", value);
    }

    public LocalAssetThumbnail_Relation pageIndexLe(int value) {
        return where(schema.pageIndex, "<=", value);
    }

    public LocalAssetThumbnail_Relation pageIndexGt(int value) {
        return where(schema.pageIndex, ">", value);
    }

    public LocalAssetThumbnail_Relation pageIndexGe(int value) {
        return where(schema.pageIndex, ">=", value);
    }

    public LocalAssetThumbnail_Relation pageIndexBetween(int start, int end) {
        return whereBetween(schema.pageIndex, start, end);
    }

    /* Conditions for lastAccessedAt */
    public LocalAssetThumbnail_Relation lastAccessedAtEq(@NonNull Timestamp value) {
        // TypeAdapters.serializeSqlTimestamp converts the Timestamp to its stored form first, so
        // the test runs against the serialized column value.
        return where(schema.lastAccessedAt, "=", TypeAdapters.serializeSqlTimestamp(value));
    }

    public LocalAssetThumbnail_Relation lastAccessedAtNotEq(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, "<>", TypeAdapters.serializeSqlTimestamp(value));
    }

    public LocalAssetThumbnail_Relation lastAccessedAtIn(@NonNull Collection<Timestamp> values) {
        // The Func1 is applied to each Timestamp in the collection, so every element is serialized
        // the same way as in the single-value conditions.
        return in(false, schema.lastAccessedAt, values, new Func1<Timestamp, String>() {
            public String call(Timestamp i) {
                return TypeAdapters.serializeSqlTimestamp(i);
            }
        });
    }

    public LocalAssetThumbnail_Relation lastAccessedAtNotIn(@NonNull Collection<Timestamp> values) {
        // Uses the same per-element serialization, with the flag set to true to exclude the listed
        // times.
        return in(true, schema.lastAccessedAt, values, new Func1<Timestamp, String>() {
            public String call(Timestamp i) {
                return TypeAdapters.serializeSqlTimestamp(i);
            }
        });
    }

    public final LocalAssetThumbnail_Relation lastAccessedAtIn(@NonNull Timestamp... values) {
        return lastAccessedAtIn(Arrays.asList(values));
    }

    public final LocalAssetThumbnail_Relation lastAccessedAtNotIn(@NonNull Timestamp... values) {
        return lastAccessedAtNotIn(Arrays.asList(values));
    }

    public LocalAssetThumbnail_Relation lastAccessedAtLt(@NonNull Timestamp value) {
        // The comparison runs on serialized values, so it follows timestamp order only as far as
        // the strings from serializeSqlTimestamp sort in that order.
        return where(schema.lastAccessedAt, "<", TypeAdapters.serializeSqlTimestamp(value));
    }

    public LocalAssetThumbnail_Relation lastAccessedAtLe(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, "<=", TypeAdapters.serializeSqlTimestamp(value));
    }

    public LocalAssetThumbnail_Relation lastAccessedAtGt(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, ">", TypeAdapters.serializeSqlTimestamp(value));
    }

    public LocalAssetThumbnail_Relation lastAccessedAtGe(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, ">=", TypeAdapters.serializeSqlTimestamp(value));
    }

    /* Conditions for id */
    public LocalAssetThumbnail_Relation idEq(long value) {
        // Offers the same operator set as localAssetId, applied to the id column that reload
        // matches on.
        return where(schema.id, "=", value);
    }

    public LocalAssetThumbnail_Relation idNotEq(long value) {
        return where(schema.id, "<>", value);
    }

    public LocalAssetThumbnail_Relation idIn(@NonNull Collection<Long> values) {
        return in(false, schema.id, values);
    }

    public LocalAssetThumbnail_Relation idNotIn(@NonNull Collection<Long> values) {
        return in(true, schema.id, values);
    }

    public final LocalAssetThumbnail_Relation idIn(@NonNull Long... values) {
        return idIn(Arrays.asList(values));
    }

    public final LocalAssetThumbnail_Relation idNotIn(@NonNull Long... values) {
        return idNotIn(Arrays.asList(values));
    }

    public LocalAssetThumbnail_Relation idLt(long value) {
        return where(schema.id, "<", value);
    }

    public LocalAssetThumbnail_Relation idLe(long value) {
        return where(schema.id, "<=", value);
    }

    public LocalAssetThumbnail_Relation idGt(long value) {
        return where(schema.id, ">", value);
    }

    public LocalAssetThumbnail_Relation idGe(long value) {
        return where(schema.id, ">=", value);
    }

    public LocalAssetThumbnail_Relation idBetween(long start, long end) {
        return whereBetween(schema.id, start, end);
    }

    public LocalAssetThumbnail_Relation orderByLocalAssetIdAsc() {
        return orderBy(schema.localAssetId.orderInAscending());
    }

    public LocalAssetThumbnail_Relation orderByLocalAssetIdDesc() {
        return orderBy(schema.localAssetId.orderInDescending());
    }

    public LocalAssetThumbnail_Relation orderByPageIndexAsc() {
        return orderBy(schema.pageIndex.orderInAscending());
    }

    public LocalAssetThumbnail_Relation orderByPageIndexDesc() {
        return orderBy(schema.pageIndex.orderInDescending());
    }

    /**
     * Sorting on lastAccessedAt works on the serialized stored value, as the comparison filters
     * do.
     */
    public LocalAssetThumbnail_Relation orderByLastAccessedAtAsc() {
        return orderBy(schema.lastAccessedAt.orderInAscending());
    }

    public LocalAssetThumbnail_Relation orderByLastAccessedAtDesc() {
        return orderBy(schema.lastAccessedAt.orderInDescending());
    }

    public LocalAssetThumbnail_Relation orderByIdAsc() {
        return orderBy(schema.id.orderInAscending());
    }

    public LocalAssetThumbnail_Relation orderByIdDesc() {
        return orderBy(schema.id.orderInDescending());
    }

}
