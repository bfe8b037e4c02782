/*
 * Builds filtered, ordered queries over the document snapshot thumbnail table on the Orma
 * library's Relation base, with one group of filter and ordering methods for each of six columns:
 * serverId, remoteId, pageIndex, snapshotId, lastAccessedAt and id. Every filter passes a column
 * taken from the shared schema field, plus an operator and a value, to the inherited where, in or
 * whereBetween, and returns the relation so calls can be chained. The selector, updater and
 * deleter factories wrap this relation, so a caller first narrows the relation with filters and
 * then asks it for the matching operation object. Timestamp values are run through TypeAdapters
 * before they reach the query, while numeric values are passed as they are.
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
 * The second type argument makes the inherited builder methods return this concrete type, which
 * lets the generated column methods and the inherited ones chain together.
 */
public class DocumentSnapshotThumbnail_Relation
        extends Relation<DocumentSnapshotThumbnail, DocumentSnapshotThumbnail_Relation> {

    /**
     * This is the column catalogue that every filter and ordering method reads; both constructors
     * set it and nothing reassigns it.
     */
    final DocumentSnapshotThumbnail_Schema schema;

    /**
     * The constructor takes the connection that queries built from this relation run against, and
     * the schema that names its columns.
     */
    public DocumentSnapshotThumbnail_Relation(OrmaConnection conn,
            DocumentSnapshotThumbnail_Schema schema) {
        super(conn);
        this.schema = schema;
    }

    /**
     * The copy constructor passes the other relation to the base class and reuses its schema
     * through getSchema, so a copy filters the same columns.
     */
    public DocumentSnapshotThumbnail_Relation(DocumentSnapshotThumbnail_Relation another) {
        super(another);
        this.schema = another.getSchema();
    }

    /**
     * clone returns the result of the copy constructor, so a caller can take a copy of a relation
     * in its current state and add filters to the copy.
     */
    @Override
    public DocumentSnapshotThumbnail_Relation clone() {
        return new DocumentSnapshotThumbnail_Relation(this);
    }

    @NonNull
    @Override
    public DocumentSnapshotThumbnail_Schema getSchema() {
        return schema;
    }

    /**
     * Rather than handing back the model it is given, reload reads the row again by primary key
     * through a fresh selector and returns the object that value() produces for that row. Only the
     * model's id is read; none of its other fields are used.
     */
    @CheckResult
    @NonNull
    public DocumentSnapshotThumbnail reload(@NonNull DocumentSnapshotThumbnail model) {
        return selector().idEq(model.getId()).value();
    }

    /**
     * Each of the three factories passes this relation to the operation it creates, so those
     * operations work on the relation together with whatever filters were chained onto it first.
     */
    @Override
    @NonNull
    public DocumentSnapshotThumbnail_Selector selector() {
        return new DocumentSnapshotThumbnail_Selector(this);
    }

    @Override
    @NonNull
    public DocumentSnapshotThumbnail_Updater updater() {
        return new DocumentSnapshotThumbnail_Updater(this);
    }

    @Override
    @NonNull
    public DocumentSnapshotThumbnail_Deleter deleter() {
        return new DocumentSnapshotThumbnail_Deleter(this);
    }

    /**
     * Equality filter: for example, serverIdEq(7) adds the condition serverId = 7 through the
     * inherited where.
     */
    public DocumentSnapshotThumbnail_Relation serverIdEq(long value) {
        return where(schema.serverId, "=", value);
    }

    /**
     * Uses the SQL operator <>, so it keeps the rows whose serverId differs from the given value.
     */
    public DocumentSnapshotThumbnail_Relation serverIdNotEq(long value) {
        return where(schema.serverId, "<>", value);
    }

    /**
     * The boolean passed to in selects the form of the test: false here gives a plain membership
     * test, and the NotIn twin below passes true to negate it.
     */
    public DocumentSnapshotThumbnail_Relation serverIdIn(
            @NonNull Collection<Long> values) {
        return in(false, schema.serverId, values);
    }

    public DocumentSnapshotThumbnail_Relation serverIdNotIn(
            @NonNull Collection<Long> values) {
        return in(true, schema.serverId, values);
    }

    /**
     * The varargs form wraps the array with Arrays.asList and delegates to the Collection
     * overload, so both forms build the same condition; it is final so a subclass cannot make the
     * two forms behave differently.
     */
    public final DocumentSnapshotThumbnail_Relation serverIdIn(
            @NonNull Long... values) {
        return serverIdIn(Arrays.asList(values));
    }

    public final DocumentSnapshotThumbnail_Relation serverIdNotIn(
            @NonNull Long... values) {
        return serverIdNotIn(Arrays.asList(values));
    }

    /**
     * Each range filter is a single where call that passes its operator as text: Lt uses <, Le
     * uses <=, Gt uses > and Ge uses >=.
     */
    public DocumentSnapshotThumbnail_Relation serverIdLt(long value) {
        return where(schema.serverId, "<", value);
    }

    public DocumentSnapshotThumbnail_Relation serverIdLe(long value) {
        return where(schema.serverId, "<=", value);
    }

    public DocumentSnapshotThumbnail_Relation serverIdGt(long value) {
        return where(schema.serverId, ">", value);
    }

    public DocumentSnapshotThumbnail_Relation serverIdGe(long value) {
        return where(schema.serverId, ">=", value);
    }

    /**
     * Both bounds are included, as the parameter names say: serverIdBetween(10, 20) keeps 10, 15
     * and 20.
     */
    public DocumentSnapshotThumbnail_Relation serverIdBetween(long startInclusive, long endInclusive) {
        return whereBetween(schema.serverId, startInclusive, endInclusive);
    }

    /**
     * The remoteId filters repeat the serverId pattern exactly, taking long values and using the
     * same operators.
     */
    public DocumentSnapshotThumbnail_Relation remoteIdEq(long value) {
        return where(schema.remoteId, "=", value);
    }

    public DocumentSnapshotThumbnail_Relation remoteIdNotEq(long value) {
        return where(schema.remoteId, "<>", value);
    }

    public DocumentSnapshotThumbnail_Relation remoteIdIn(
            @NonNull Collection<Long> values) {
        return in(false, schema.remoteId, values);
    }

    public DocumentSnapshotThumbnail_Relation remoteIdNotIn(
            @NonNull Collection<Long> values) {
        return in(true, schema.remoteId, values);
    }

    public final DocumentSnapshotThumbnail_Relation remoteIdIn(
            @NonNull Long... values) {
        return remoteIdIn(Arrays.asList(values));
    }

    public final DocumentSnapshotThumbnail_Relation remoteIdNotIn(
            @NonNull Long... values) {
        return remoteIdNotIn(Arrays.asList(values));
    }

    public DocumentSnapshotThumbnail_Relation remoteIdLt(long value) {
        return where(schema.remoteId, "<", value);
    }

    public DocumentSnapshotThumbnail_Relation remoteIdLe(long value) {
        return where(schema.remoteId, "<=", value);
    }

    public DocumentSnapshotThumbnail_Relation remoteIdGt(long value) {
        return where(schema.remoteId, ">", value);
    }

    public DocumentSnapshotThumbnail_Relation remoteIdGe(long value) {
        return where(schema.remoteId, ">=", value);
    }

    public DocumentSnapshotThumbnail_Relation remoteIdBetween(long startInclusive, long endInclusive) {
        return whereBetween(schema.remoteId, startInclusive, endInclusive);
    }

    /**
     * pageIndex is the only column here filtered with int values; its In and NotIn forms therefore
     * take Integer collections and Integer arrays.
     */
    public DocumentSnapshotThumbnail_Relation pageIndexEq(int value) {
        return where(schema.pageIndex, "=", value);
    }

    public DocumentSnapshotThumbnail_Relation pageIndexNotEq(int value) {
        return where(schema.pageIndex, "<>", value);
    }

    public DocumentSnapshotThumbnail_Relation pageIndexIn(
            @NonNull Collection<Integer> values) {
        return in(false, schema.pageIndex, values);
    }

    public DocumentSnapshotThumbnail_Relation pageIndexNotIn(
            @NonNull Collection<Integer> values) {
        return in(true, schema.pageIndex, values);
    }

    public final DocumentSnapshotThumbnail_Relation pageIndexIn(
            @NonNull Integer... values) {
        return pageIndexIn(Arrays.asList(values));
    }

    public final DocumentSnapshotThumbnail_Relation pageIndexNotIn(
            @NonNull Integer... values) {
        return pageIndexNotIn(Arrays.asList(values));
    }

    public DocumentSnapshotThumbnail_Relation pageIndexLt(int value) {
        return where(schema.pageIndex, "<", value);
    }

    public DocumentSnapshotThumbnail_Relation pageIndexLe(int value) {
        return where(schema.pageIndex, "<=", value);
    }

    public DocumentSnapshotThumbnail_Relation pageIndexGt(int value) {
        return where(schema.pageIndex, ">", value);
    }

    public DocumentSnapshotThumbnail_Relation pageIndexGe(int value) {
        return where(schema.pageIndex, ">=", value);
    }

    /**
     * For example, pageIndexBetween(2, 4) matches pages 2, 3 and 4.
     */
    public DocumentSnapshotThumbnail_Relation pageIndexBetween(int startInclusive, int endInclusive) {
        return whereBetween(schema.pageIndex, startInclusive, endInclusive);
    }

    /**
     * The snapshotId filters take long values and follow the same operator pattern as the other id
     * columns.
     */
    public DocumentSnapshotThumbnail_Relation snapshotIdEq(long value) {
        return where(schema.snapshotId, "=", value);
    }

    public DocumentSnapshotThumbnail_Relation snapshotIdNotEq(long value) {
        return where(schema.snapshotId, "<>", value);
    }

    public DocumentSnapshotThumbnail_Relation snapshotIdIn(
            @NonNull Collection<Long> values) {
        return in(false, schema.snapshotId, values);
    }

    public DocumentSnapshotThumbnail_Relation snapshotIdNotIn(
            @NonNull Collection<Long> values) {
        return in(true, schema.snapshotId, values);
    }

    public final DocumentSnapshotThumbnail_Relation snapshotIdIn(
            @NonNull Long... values) {
        return snapshotIdIn(Arrays.asList(values));
    }

    public final DocumentSnapshotThumbnail_Relation snapshotIdNotIn(
            @NonNull Long... values) {
        return snapshotIdNotIn(Arrays.asList(values));
    }

    public DocumentSnapshotThumbnail_Relation snapshotIdLt(long value) {
        return where(schema.snapshotId, "<", value);
    }

    public DocumentSnapshotThumbnail_Relation snapshotIdLe(long value) {
        return where(schema.snapshotId, "<=", value);
    }

    public DocumentSnapshotThumbnail_Relation snapshotIdGt(long value) {
        return where(schema.snapshotId, ">", value);
    }

    public DocumentSnapshotThumbnail_Relation snapshotIdGe(long value) {
        return where(schema.snapshotId, ">=", value);
    }

    public DocumentSnapshotThumbnail_Relation snapshotIdBetween(long startInclusive, long endInclusive) {
        return whereBetween(schema.snapshotId, startInclusive, endInclusive);
    }

    /**
     * The Timestamp is first converted by TypeAdapters.serializeSqlTimestamp, so the comparison
     * runs against the serialized form rather than the Timestamp object itself.
     */
    public DocumentSnapshotThumbnail_Relation lastAccessedAtEq(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, "=", TypeAdapters.serializeSqlTimestamp(value));
    }

    public DocumentSnapshotThumbnail_Relation lastAccessedAtNotEq(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, "<>", TypeAdapters.serializeSqlTimestamp(value));
    }

    /**
     * Unlike the numeric In filters, this one passes a Func1 that serializes each Timestamp, so
     * every element in the list takes the same form as a single-value comparison.
     */
    public DocumentSnapshotThumbnail_Relation lastAccessedAtIn(
            @NonNull Collection<Timestamp> values) {
        return in(false, schema.lastAccessedAt, values, new Func1<Timestamp, String>() {
            @Override
            public String call(Timestamp v) {
                return TypeAdapters.serializeSqlTimestamp(v);
            }
        });
    }

    /**
     * This mirrors lastAccessedAtIn with the negating flag set to true, and serializes each
     * element the same way.
     */
    public DocumentSnapshotThumbnail_Relation lastAccessedAtNotIn(
            @NonNull Collection<Timestamp> values) {
        return in(true, schema.lastAccessedAt, values, new Func1<Timestamp, String>() {
            @Override
            public String call(Timestamp v) {
                return TypeAdapters.serializeSqlTimestamp(v);
            }
        });
    }

    /**
     * The array is wrapped and handed to the Collection overload, which means the per-element
     * serialization happens there.
     */
    public final DocumentSnapshotThumbnail_Relation lastAccessedAtIn(
            @NonNull Timestamp... values) {
        return lastAccessedAtIn(Arrays.asList(values));
    }

    public final DocumentSnapshotThumbnail_Relation lastAccessedAtNotIn(
            @NonNull Timestamp... values) {
        return lastAccessedAtNotIn(Arrays.asList(values));
    }

    /**
     * These range filters compare serialized values, so they follow chronological order only as
     * far as the serialized form sorts that way. Unlike the other columns, lastAccessedAt has no
     * Between filter.
     */
    public DocumentSnapshotThumbnail_Relation lastAccessedAtLt(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, "<", TypeAdapters.serializeSqlTimestamp(value));
    }

    public DocumentSnapshotThumbnail_Relation lastAccessedAtLe(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, "<=", TypeAdapters.serializeSqlTimestamp(value));
    }

    public DocumentSnapshotThumbnail_Relation lastAccessedAtGt(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, ">", TypeAdapters.serializeSqlTimestamp(value));
    }

    public DocumentSnapshotThumbnail_Relation lastAccessedAtGe(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, ">=", TypeAdapters.serializeSqlTimestamp(value));
    }

    /**
     * reload reaches this id filter through the selector, so any change to how id equality is
     * built also changes what reload returns.
     */
    public DocumentSnapshotThumbnail_Relation idEq(long value) {
        return where(schema.id, "=", value);
    }

    public DocumentSnapshotThumbnail_Relation idNotEq(long value) {
        return where(schema.id, "<>", value);
    }

    public DocumentSnapshotThumbnail_Relation idIn(
            @NonNull Collection<Long> values) {
        return in(false, schema.id, values);
    }

    public DocumentSnapshotThumbnail_Relation idNotIn(
            @NonNull Collection<Long> values) {
        return in(true, schema.id, values);
    }

    public final DocumentSnapshotThumbnail_Relation idIn(
            @NonNull Long... values) {
        return idIn(Arrays.asList(values));
    }

    public final DocumentSnapshotThumbnail_Relation idNotIn(
            @NonNull Long... values) {
        return idNotIn(Arrays.asList(values));
    }

    /**
     * Range filters on the primary key, for example idGt(100), which keeps only the rows whose id
     * is above 100.
     */
    public DocumentSnapshotThumbnail_Relation idLt(long value) {
        return where(schema.id, "<", value);
    }

    public DocumentSnapshotThumbnail_Relation idLe(long value) {
        return where(schema.id, "<=", value);
    }

    public DocumentSnapshotThumbnail_Relation idGt(long value) {
        return where(schema.id, ">", value);
    }

    public DocumentSnapshotThumbnail_Relation idGe(long value) {
        return where(schema.id, ">=", value);
    }

    /**
     * Both ends are included: idBetween(1, 3) keeps ids 1, 2 and 3.
     */
    public DocumentSnapshotThumbnail_Relation idBetween(long startInclusive, long endInclusive) {
        return whereBetween(schema.id, startInclusive, endInclusive);
    }

    /**
     * Each ordering method hands the column's ascending or descending ordering term to the
     * inherited orderBy, and returns the relation so it can be chained with filters.
     */
    public DocumentSnapshotThumbnail_Relation orderByServerIdAsc() {
        return orderBy(schema.serverId.orderInAscending());
    }

    public DocumentSnapshotThumbnail_Relation orderByServerIdDesc() {
        return orderBy(schema.serverId.orderInDescending());
    }

    public DocumentSnapshotThumbnail_Relation orderByRemoteIdAsc() {
        return orderBy(schema.remoteId.orderInAscending());
    }

    public DocumentSnapshotThumbnail_Relation orderByRemoteIdDesc() {
        return orderBy(schema.remoteId.orderInDescending());
    }

    public DocumentSnapshotThumbnail_Relation orderByPageIndexAsc() {
        return orderBy(schema.pageIndex.orderInAscending());
    }

    public DocumentSnapshotThumbnail_Relation orderByPageIndexDesc() {
        return orderBy(schema.pageIndex.orderInDescending());
    }

    public DocumentSnapshotThumbnail_Relation orderBySnapshotIdAsc() {
        return orderBy(schema.snapshotId.orderInAscending());
    }

    public DocumentSnapshotThumbnail_Relation orderBySnapshotIdDesc() {
        return orderBy(schema.snapshotId.orderInDescending());
    }

    /**
     * This sorts on the stored serialized timestamp, so its order is the sort order of that
     * serialized form.
     */
    public DocumentSnapshotThumbnail_Relation orderByLastAccessedAtAsc() {
        return orderBy(schema.lastAccessedAt.orderInAscending());
    }

    public DocumentSnapshotThumbnail_Relation orderByLastAccessedAtDesc() {
        return orderBy(schema.lastAccessedAt.orderInDescending());
    }

    /**
     * Ordering by the primary key gives a fixed, repeatable order for rows that share the same
     * values in the other columns.
     */
    public DocumentSnapshotThumbnail_Relation orderByIdAsc() {
        return orderBy(schema.id.orderInAscending());
    }

    public DocumentSnapshotThumbnail_Relation orderByIdDesc() {
        return orderBy(schema.id.orderInDescending());
    }
}
