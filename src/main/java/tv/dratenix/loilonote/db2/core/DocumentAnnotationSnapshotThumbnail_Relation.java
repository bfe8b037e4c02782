/*
 * Builds filtered and ordered queries over DocumentAnnotationSnapshotThumbnail rows. It does this
 * by chaining column conditions on an Orma Relation that is bound to one connection and one
 * schema. Each condition method turns a Java value into a where, in or whereBetween call against a
 * column read from the shared schema field. Each ordering method passes that column's ascending or
 * descending term to orderBy. Reading, updating and deleting go through selector(), updater() and
 * deleter(), which each wrap this relation. Timestamp values for lastAccessedAt go through
 * TypeAdapters before they reach the query, while the numeric columns pass their values unchanged.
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

public class DocumentAnnotationSnapshotThumbnail_Relation
        extends Relation<DocumentAnnotationSnapshotThumbnail, DocumentAnnotationSnapshotThumbnail_Relation> {
    /**
     * Every condition and ordering method reads its column descriptor from this schema. The copy
     * constructor takes it from the source relation, so a clone queries the same columns.
     */
    final DocumentAnnotationSnapshotThumbnail_Schema schema;
    /**
     * Starting point for a new chain: the connection goes to the base Relation, and the schema is
     * kept for column lookups.
     */
    public DocumentAnnotationSnapshotThumbnail_Relation(OrmaConnection conn
            , DocumentAnnotationSnapshotThumbnail_Schema schema) {
        super(conn);
        this.schema = schema;
    }

    /**
     * Copy constructor behind clone(). The base class copies from the source relation, and the
     * schema is read through getSchema() rather than from the field directly.
     */
    public DocumentAnnotationSnapshotThumbnail_Relation(DocumentAnnotationSnapshotThumbnail_Relation relation) {
        super(relation);
        this.schema = relation.getSchema();
    }

    /**
     * Returns a new relation built by the copy constructor. It is typed as this class, so callers
     * keep the column methods without a cast.
     */
    @Override public DocumentAnnotationSnapshotThumbnail_Relation clone() {
        return new DocumentAnnotationSnapshotThumbnail_Relation(this);
    }

    @Override @NonNull public DocumentAnnotationSnapshotThumbnail_Schema getSchema() {
        return schema;
    }

    /**
     * Fetches the stored row for the instance: it builds a selector, narrows it to the instance's
     * id with idEq, and takes a single value. Only the id is read from the argument, so an edited
     * in-memory copy with id 7 comes back as whatever row 7 holds now. The selector comes from
     * selector(), that is from this relation itself, not from an unfiltered one.
     */
    @CheckResult @NonNull public DocumentAnnotationSnapshotThumbnail reload(
            @NonNull DocumentAnnotationSnapshotThumbnail instance) {
        return selector()
            .idEq(instance.getId())
            .value();
    }

    /**
     * Each of the three factories here hands this relation to the object it creates.
     */
    @Override @NonNull public DocumentAnnotationSnapshotThumbnail_Selector selector() {
        return new DocumentAnnotationSnapshotThumbnail_Selector(this);
    }

    @Override @NonNull public DocumentAnnotationSnapshotThumbnail_Updater updater() {
        return new DocumentAnnotationSnapshotThumbnail_Updater(this);
    }

    @Override @NonNull public DocumentAnnotationSnapshotThumbnail_Deleter deleter() {
        return new DocumentAnnotationSnapshotThumbnail_Deleter(this);
    }

    /**
     * serverId conditions take a primitive long and pass it as is. Eq and NotEq use the SQL
     * operators = and <>.
     */
    public DocumentAnnotationSnapshotThumbnail_Relation serverIdEq(long value) {
        return where(schema.serverId, "=", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Relation serverIdNotEq(long value) {
        return where(schema.serverId, "<>", value);
    }

    /**
     * Matches rows whose serverId is among the values. The leading false is the only thing
     * separating this from serverIdNotIn, which passes true to the same in call.
     */
    public DocumentAnnotationSnapshotThumbnail_Relation serverIdIn(
            @NonNull Collection<Long> values) {
        return in(false, schema.serverId, values);
    }

    public DocumentAnnotationSnapshotThumbnail_Relation serverIdNotIn(
            @NonNull Collection<Long> values) {
        return in(true, schema.serverId, values);
    }

    /**
     * Wraps the array with Arrays.asList and defers to the Collection overload, so serverIdIn(1L,
     * 2L) becomes in(false, schema.serverId, [1, 2]). Being final, this wrapping cannot be
     * overridden.
     */
    public final DocumentAnnotationSnapshotThumbnail_Relation serverIdIn(
            @NonNull Long... values) {
        return serverIdIn(Arrays.asList(values));
    }

    public final DocumentAnnotationSnapshotThumbnail_Relation serverIdNotIn(
            @NonNull Long... values) {
        return serverIdNotIn(Arrays.asList(values));
    }

    /**
     * Lt, Le, Gt and Ge map one to one onto <, <=, > and >=. For a long column, serverIdGt(10)
     * keeps only rows with serverId 11 and up.
     */
    public DocumentAnnotationSnapshotThumbnail_Relation serverIdLt(long value) {
        return where(schema.serverId, "<", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Relation serverIdLe(long value) {
        return where(schema.serverId, "<=", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Relation serverIdGt(long value) {
        return where(schema.serverId, ">", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Relation serverIdGe(long value) {
        return where(schema.serverId, ">=", value);
    }

    /**
     * Range condition handed to whereBetween with the bounds in the order given:
     * serverIdBetween(3, 8) passes from 3 and to 8.
     */
    public DocumentAnnotationSnapshotThumbnail_Relation serverIdBetween(long from, long to) {
        return whereBetween(schema.serverId, from, to);
    }

    /**
     * remoteId gets the same set of long conditions as serverId, each aimed at schema.remoteId
     * instead.
     */
    public DocumentAnnotationSnapshotThumbnail_Relation remoteIdEq(long value) {
        return where(schema.remoteId, "=", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Relation remoteIdNotEq(long value) {
        return where(schema.remoteId, "<>", value);
    }

    /**
     * The false flag selects membership; remoteIdNotIn passes true for the opposite.
     */
    public DocumentAnnotationSnapshotThumbnail_Relation remoteIdIn(
            @NonNull Collection<Long> values) {
        return in(false, schema.remoteId, values);
    }

    public DocumentAnnotationSnapshotThumbnail_Relation remoteIdNotIn(
            @NonNull Collection<Long> values) {
        return in(true, schema.remoteId, values);
    }

    /**
     * Varargs shortcut; an empty call passes an empty list on to the Collection form.
     */
    public final DocumentAnnotationSnapshotThumbnail_Relation remoteIdIn(
            @NonNull Long... values) {
        return remoteIdIn(Arrays.asList(values));
    }

    public final DocumentAnnotationSnapshotThumbnail_Relation remoteIdNotIn(
            @NonNull Long... values) {
        return remoteIdNotIn(Arrays.asList(values));
    }

    public DocumentAnnotationSnapshotThumbnail_Relation remoteIdLt(long value) {
        return where(schema.remoteId, "<", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Relation remoteIdLe(long value) {
        return where(schema.remoteId, "<=", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Relation remoteIdGt(long value) {
        return where(schema.remoteId, ">", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Relation remoteIdGe(long value) {
        return where(schema.remoteId, ">=", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Relation remoteIdBetween(long from, long to) {
        return whereBetween(schema.remoteId, from, to);
    }

    /**
     * pageIndex is an int column, so its methods take int, and its In forms take Integer
     * collections or Integer varargs.
     */
    public DocumentAnnotationSnapshotThumbnail_Relation pageIndexEq(int value) {
        return where(schema.pageIndex, "=", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Relation pageIndexNotEq(int value) {
        return where(schema.pageIndex, "<>", value);
    }

    /**
     * Membership on page indexes; pageIndexIn(0, 2) goes through the varargs form to this with the
     * list [0, 2].
     */
    public DocumentAnnotationSnapshotThumbnail_Relation pageIndexIn(
            @NonNull Collection<Integer> values) {
        return in(false, schema.pageIndex, values);
    }

    public DocumentAnnotationSnapshotThumbnail_Relation pageIndexNotIn(
            @NonNull Collection<Integer> values) {
        return in(true, schema.pageIndex, values);
    }

    public final DocumentAnnotationSnapshotThumbnail_Relation pageIndexIn(
            @NonNull Integer... values) {
        return pageIndexIn(Arrays.asList(values));
    }

    public final DocumentAnnotationSnapshotThumbnail_Relation pageIndexNotIn(
            @NonNull Integer... values) {
        return pageIndexNotIn(Arrays.asList(values));
    }

    public DocumentAnnotationSnapshotThumbnail_Relation pageIndexLt(int value) {
        return where(schema.pageIndex, "<", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Relation pageIndexLe(int value) {
        return where(schema.pageIndex, "<=", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Relation pageIndexGt(int value) {
        return where(schema.pageIndex, ">", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Relation pageIndexGe(int value) {
        return where(schema.pageIndex, ">=", value);
    }

    /**
     * pageIndexBetween(0, 4) hands 0 and 4 to whereBetween unchanged.
     */
    public DocumentAnnotationSnapshotThumbnail_Relation pageIndexBetween(int from, int to) {
        return whereBetween(schema.pageIndex, from, to);
    }

    /**
     * snapshotId repeats the long condition set, pointed at schema.snapshotId.
     */
    public DocumentAnnotationSnapshotThumbnail_Relation snapshotIdEq(long value) {
        return where(schema.snapshotId, "=", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Relation snapshotIdNotEq(long value) {
        return where(schema.snapshotId, "<>", value);
    }

    /**
     * Same false/true split as the other In and NotIn pairs.
     */
    public DocumentAnnotationSnapshotThumbnail_Relation snapshotIdIn(
            @NonNull Collection<Long> values) {
        return in(false, schema.snapshotId, values);
    }

    public DocumentAnnotationSnapshotThumbnail_Relation snapshotIdNotIn(
            @NonNull Collection<Long> values) {
        return in(true, schema.snapshotId, values);
    }

    public final DocumentAnnotationSnapshotThumbnail_Relation snapshotIdIn(
            @NonNull Long... values) {
        return snapshotIdIn(Arrays.asList(values));
    }

    public final DocumentAnnotationSnapshotThumbnail_Relation snapshotIdNotIn(
            @NonNull Long... values) {
        return snapshotIdNotIn(Arrays.asList(values));
    }

    /**
     * Comparison forms for snapshotId, one operator string each.
     */
    public DocumentAnnotationSnapshotThumbnail_Relation snapshotIdLt(long value) {
        return where(schema.snapshotId, "<", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Relation snapshotIdLe(long value) {
        return where(schema.snapshotId, "<=", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Relation snapshotIdGt(long value) {
        return where(schema.snapshotId, ">", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Relation snapshotIdGe(long value) {
        return where(schema.snapshotId, ">=", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Relation snapshotIdBetween(long from, long to) {
        return whereBetween(schema.snapshotId, from, to);
    }

    /**
     * lastAccessedAt values are never compared as Timestamp objects. Each one is first turned into
     * another form by TypeAdapters.serializeSqlTimestamp, and that result is what the condition
     * holds.
     */
    public DocumentAnnotationSnapshotThumbnail_Relation lastAccessedAtEq(
            @NonNull Timestamp value) {
        return where(schema.lastAccessedAt, "=",
            TypeAdapters.serializeSqlTimestamp(value));
    }

    public DocumentAnnotationSnapshotThumbnail_Relation lastAccessedAtNotEq(
            @NonNull Timestamp value) {
        return where(schema.lastAccessedAt, "<>",
            TypeAdapters.serializeSqlTimestamp(value));
    }

    /**
     * The in call gets a Func1 that maps each Timestamp to a String and applies it to every value
     * instead of using the values raw. The anonymous class does the same conversion as the
     * single-value methods.
     */
    public DocumentAnnotationSnapshotThumbnail_Relation lastAccessedAtIn(
            @NonNull Collection<Timestamp> values) {
        return in(false, schema.lastAccessedAt, values,
            new Func1<Timestamp, String>() {
                @Override public String call(Timestamp value) {
                    return TypeAdapters.serializeSqlTimestamp(value);
                }
            });
    }

    /**
     * NotIn twin of the method above, with true in place of false and the same converter.
     */
    public DocumentAnnotationSnapshotThumbnail_Relation lastAccessedAtNotIn(
            @NonNull Collection<Timestamp> values) {
        return in(true, schema.lastAccessedAt, values,
            new Func1<Timestamp, String>() {
                @Override public String call(Timestamp value) {
                    return TypeAdapters.serializeSqlTimestamp(value);
                }
            });
    }

    /**
     * Wraps the array in a list and defers to the Collection overload, so each element still goes
     * through the converter.
     */
    public final DocumentAnnotationSnapshotThumbnail_Relation lastAccessedAtIn(
            @NonNull Timestamp... values) {
        return lastAccessedAtIn(Arrays.asList(values));
    }

    public final DocumentAnnotationSnapshotThumbnail_Relation lastAccessedAtNotIn(
            @NonNull Timestamp... values) {
        return lastAccessedAtNotIn(Arrays.asList(values));
    }

    /**
     * These comparisons run on the serialized String form, so Lt, Le, Gt and Ge follow time order
     * only as far as that form sorts the same way as the times it encodes.
     */
    public DocumentAnnotationSnapshotThumbnail_Relation lastAccessedAtLt(
            @NonNull Timestamp value) {
        return where(schema.lastAccessedAt, "<",
            TypeAdapters.serializeSqlTimestamp(value));
    }

    public DocumentAnnotationSnapshotThumbnail_Relation lastAccessedAtLe(
            @NonNull Timestamp value) {
        return where(schema.lastAccessedAt, "<=",
            TypeAdapters.serializeSqlTimestamp(value));
    }

    public DocumentAnnotationSnapshotThumbnail_Relation lastAccessedAtGt(
            @NonNull Timestamp value) {
        return where(schema.lastAccessedAt, ">",
            TypeAdapters.serializeSqlTimestamp(value));
    }

    public DocumentAnnotationSnapshotThumbnail_Relation lastAccessedAtGe(
            @NonNull Timestamp value) {
        return where(schema.lastAccessedAt, ">=",
            TypeAdapters.serializeSqlTimestamp(value));
    }

    /**
     * id is the column that reload() filters on through idEq.
     */
    public DocumentAnnotationSnapshotThumbnail_Relation idEq(long value) {
        return where(schema.id, "=", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Relation idNotEq(long value) {
        return where(schema.id, "<>", value);
    }

    /**
     * Membership by id; idIn(4L, 9L) reaches this with the list [4, 9].
     */
    public DocumentAnnotationSnapshotThumbnail_Relation idIn(
            @NonNull Collection<Long> values) {
        return in(false, schema.id, values);
    }

    public DocumentAnnotationSnapshotThumbnail_Relation idNotIn(
            @NonNull Collection<Long> values) {
        return in(true, schema.id, values);
    }

    public final DocumentAnnotationSnapshotThumbnail_Relation idIn(
            @NonNull Long... values) {
        return idIn(Arrays.asList(values));
    }

    public final DocumentAnnotationSnapshotThumbnail_Relation idNotIn(
            @NonNull Long... values) {
        return idNotIn(Arrays.asList(values));
    }

    /**
     * Comparison forms for id, using the same operator strings as the other long columns.
     */
    public DocumentAnnotationSnapshotThumbnail_Relation idLt(long value) {
        return where(schema.id, "<", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Relation idLe(long value) {
        return where(schema.id, "<=", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Relation idGt(long value) {
        return where(schema.id, ">", value);
    }

    public DocumentAnnotationSnapshotThumbnail_Relation idGe(long value) {
        return where(schema.id, ">=", value);
    }

    /**
     * idBetween(5, 10) passes 5 and 10 to whereBetween unchanged.
     */
    public DocumentAnnotationSnapshotThumbnail_Relation idBetween(long from, long to) {
        return whereBetween(schema.id, from, to);
    }

    /**
     * Each ordering method adds the sort term that the schema column builds for ascending or
     * descending order.
     */
    public DocumentAnnotationSnapshotThumbnail_Relation orderByServerIdAsc() {
        return orderBy(schema.serverId.orderInAscending());
    }

    public DocumentAnnotationSnapshotThumbnail_Relation orderByServerIdDesc() {
        return orderBy(schema.serverId.orderInDescending());
    }

    public DocumentAnnotationSnapshotThumbnail_Relation orderByRemoteIdAsc() {
        return orderBy(schema.remoteId.orderInAscending());
    }

    public DocumentAnnotationSnapshotThumbnail_Relation orderByRemoteIdDesc() {
        return orderBy(schema.remoteId.orderInDescending());
    }

    public DocumentAnnotationSnapshotThumbnail_Relation orderByPageIndexAsc() {
        return orderBy(schema.pageIndex.orderInAscending());
    }

    public DocumentAnnotationSnapshotThumbnail_Relation orderByPageIndexDesc() {
        return orderBy(schema.pageIndex.orderInDescending());
    }

    public DocumentAnnotationSnapshotThumbnail_Relation orderBySnapshotIdAsc() {
        return orderBy(schema.snapshotId.orderInAscending());
    }

    public DocumentAnnotationSnapshotThumbnail_Relation orderBySnapshotIdDesc() {
        return orderBy(schema.snapshotId.orderInDescending());
    }

    /**
     * Sorts on the column as stored, not on Timestamp objects, so the order follows the stored
     * form.
     */
    public DocumentAnnotationSnapshotThumbnail_Relation orderByLastAccessedAtAsc() {
        return orderBy(schema.lastAccessedAt.orderInAscending());
    }

    public DocumentAnnotationSnapshotThumbnail_Relation orderByLastAccessedAtDesc() {
        return orderBy(schema.lastAccessedAt.orderInDescending());
    }

    /**
     * Ascending id order; orderByIdDesc sorts the same column the other way.
     */
    public DocumentAnnotationSnapshotThumbnail_Relation orderByIdAsc() {
        return orderBy(schema.id.orderInAscending());
    }

    public DocumentAnnotationSnapshotThumbnail_Relation orderByIdDesc() {
        return orderBy(schema.id.orderInDescending());
    }
}
