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

/** Class DocumentAnnotationThumbnail.
 * A <tt>SELECT</tt> statement builder that has a DocumentAnnotationThumbnail Model.
 * @see tv.dratenix.loilonote.db2.core.DocumentAnnotationThumbnail
 */
public class DocumentAnnotationThumbnail_Relation extends Relation<DocumentAnnotationThumbnail, DocumentAnnotationThumbnail_Relation> {

    /**
     * The schema shared by this relation and every selector, updater and deleter created from it.
     */
    final DocumentAnnotationThumbnail_Schema schema;

    /**
     * Creates a relation bound to a connection. The conditions added later narrow which rows it
     * covers.
     */
    public DocumentAnnotationThumbnail_Relation(OrmaConnection conn, DocumentAnnotationThumbnail_Schema schema) {
        super(conn);
        this.schema = schema;
    }

    /**
     * Copy constructor used by clone(). The schema is taken from the source relation so the copy
     * queries the same table.
     */
    public DocumentAnnotationThumbnail_Relation(DocumentAnnotationThumbnail_Relation relation) {
        super(relation);
        this.schema = relation.getSchema();
    }

    @Override
    public DocumentAnnotationThumbnail_Relation clone() {
        // Returns a new relation built from this one. Any condition added afterward goes on the
        // copy rather than the original.
        return new DocumentAnnotationThumbnail_Relation(this);
    }

    @NonNull
    @Override
    public DocumentAnnotationThumbnail_Schema getSchema() {
        return schema;
    }

    /**
     * The result must be used, because the returned instance is a freshly read row and the
     * argument model is not updated.
     */
    @CheckResult
    @NonNull
    public DocumentAnnotationThumbnail reload(@NonNull DocumentAnnotationThumbnail model) {
        // Looks the row up again by the model's id alone, through this relation's selector.
        return selector().idEq(model.getId()).value();
    }

    @NonNull
    @Override
    public DocumentAnnotationThumbnail_Selector selector() {
        // Each call returns a new selector built from this relation, so it starts from the
        // relation's current conditions.
        return new DocumentAnnotationThumbnail_Selector(this);
    }

    @NonNull
    @Override
    public DocumentAnnotationThumbnail_Updater updater() {
        // Each call returns a new updater based on this relation.
        return new DocumentAnnotationThumbnail_Updater(this);
    }

    @NonNull
    @Override
    public DocumentAnnotationThumbnail_Deleter deleter() {
        // Uses the Deleter's relation constructor, so the deleter shares this relation's schema.
        return new DocumentAnnotationThumbnail_Deleter(this);
    }

    /**
     * Add a {@code expr = value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation serverIdEq(long value) {
        // Adds a condition to this relation and returns the same relation, so calls can be
        // chained.
        return where(schema.serverId, "=", value);
    }

    /**
     * Add a {@code expr != value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation serverIdNotEq(long value) {
        // SQL inequality is written "<>".
        return where(schema.serverId, "<>", value);
    }

    /**
     * Add a {@code expr IN (in_list)} condition to the {@code WHERE} clause.
     *
     * @param in_list a collection of values to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation serverIdIn(@NonNull Collection<Long> in_list) {
        // false selects IN, and true, in the next method, selects NOT IN.
        return in(false, schema.serverId, in_list);
    }

    /**
     * Add a {@code expr NOT IN (not_in_list)} condition to the {@code WHERE} clause.
     *
     * @param not_in_list a collection of values to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation serverIdNotIn(@NonNull Collection<Long> not_in_list) {
        return in(true, schema.serverId, not_in_list);
    }

    /**
     * Add a {@code expr IN (in_list)} condition to the {@code WHERE} clause.
     *
     * @param in_list a collection of values to compare
     * @return this query builder
     */
    public final DocumentAnnotationThumbnail_Relation serverIdIn(@NonNull Long... in_list) {
        // Arrays.asList wraps the varargs array, and a null array argument throws
        // NullPointerException.
        return serverIdIn(Arrays.asList(in_list));
    }

    /**
     * Add a {@code expr NOT IN (not_in_list)} condition to the {@code WHERE} clause.
     *
     * @param not_in_list a collection of values to compare
     * @return this query builder
     */
    public final DocumentAnnotationThumbnail_Relation serverIdNotIn(@NonNull Long... not_in_list) {
        return serverIdNotIn(Arrays.asList(not_in_list));
    }

    /**
     * Add a {@code expr < value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation serverIdLt(long value) {
        return where(schema.serverId, "<", value);
    }

    /**
     * Add a {@code expr <= value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation serverIdLe(long value) {
        return where(schema.serverId, "<=", value);
    }

    /**
     * Add a {@code expr > value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation serverIdGt(long value) {
        return where(schema.serverId, ">", value);
    }

    /**
     * Add a {@code expr >= value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation serverIdGe(long value) {
        return where(schema.serverId, ">=", value);
    }

    /**
     * Add a {@code BETWEEN start AND end} condition to the {@code WHERE} clause.
     *
     * @param start a starting value of a range
     * @param end a ending value of a range
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation serverIdBetween(long start, long end) {
        // Inclusive on both ends. serverIdBetween(3, 5) matches 3, 4 and 5, and reversed bounds
        // match nothing.
        return whereBetween(schema.serverId, start, end);
    }

    /**
     * Add a {@code expr = value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation remoteIdEq(long value) {
        return where(schema.remoteId, "=", value);
    }

    /**
     * Add a {@code expr != value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation remoteIdNotEq(long value) {
        return where(schema.remoteId, "<>", value);
    }

    /**
     * Add a {@code expr IN (in_list)} condition to the {@code WHERE} clause.
     *
     * @param in_list a collection of values to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation remoteIdIn(@NonNull Collection<Long> in_list) {
        return in(false, schema.remoteId, in_list);
    }

    /**
     * Add a {@code expr NOT IN (not_in_list)} condition to the {@code WHERE} clause.
     *
     * @param not_in_list a collection of values to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation remoteIdNotIn(@NonNull Collection<Long> not_in_list) {
        return in(true, schema.remoteId, not_in_list);
    }

    /**
     * Add a {@code expr IN (in_list)} condition to the {@code WHERE} clause.
     *
     * @param in_list a collection of values to compare
     * @return this query builder
     */
    public final DocumentAnnotationThumbnail_Relation remoteIdIn(@NonNull Long... in_list) {
        return remoteIdIn(Arrays.asList(in_list));
    }

    /**
     * Add a {@code expr NOT IN (not_in_list)} condition to the {@code WHERE} clause.
     *
     * @param not_in_list a collection of values to compare
     * @return this query builder
     */
    public final DocumentAnnotationThumbnail_Relation remoteIdNotIn(@NonNull Long... not_in_list) {
        return remoteIdNotIn(Arrays.asList(not_in_list));
    }

    /**
     * Add a {@code expr < value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation remoteIdLt(long value) {
        return where(schema.remoteId, "<", value);
    }

    /**
     * Add a {@code expr <= value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation remoteIdLe(long value) {
        return where(schema.remoteId, "<=", value);
    }

    /**
     * Add a {@code expr > value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation remoteIdGt(long value) {
        return where(schema.remoteId, ">", value);
    }

    /**
     * Add a {@code expr >= value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation remoteIdGe(long value) {
        return where(schema.remoteId, ">=", value);
    }

    /**
     * Add a {@code BETWEEN start AND end} condition to the {@code WHERE} clause.
     *
     * @param start a starting value of a range
     * @param end a ending value of a range
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation remoteIdBetween(long start, long end) {
        // Inclusive range on remoteId.
        return whereBetween(schema.remoteId, start, end);
    }

    /**
     * Add a {@code expr = value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation pageIndexEq(int value) {
        // pageIndex takes int arguments, while the other numeric columns take long.
        return where(schema.pageIndex, "=", value);
    }

    /**
     * Add a {@code expr != value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation pageIndexNotEq(int value) {
        return where(schema.pageIndex, "<>", value);
    }

    /**
     * Add a {@code expr IN (in_list)} condition to the {@code WHERE} clause.
     *
     * @param in_list a collection of values to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation pageIndexIn(@NonNull Collection<Integer> in_list) {
        return in(false, schema.pageIndex, in_list);
    }

    /**
     * Add a {@code expr NOT IN (not_in_list)} condition to the {@code WHERE} clause.
     *
     * @param not_in_list a collection of values to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation pageIndexNotIn(@NonNull Collection<Integer> not_in_list) {
        return in(true, schema.pageIndex, not_in_list);
    }

    /**
     * Add a {@code expr IN (in_list)} condition to the {@code WHERE} clause.
     *
     * @param in_list a collection of values to compare
     * @return this query builder
     */
    public final DocumentAnnotationThumbnail_Relation pageIndexIn(@NonNull Integer... in_list) {
        return pageIndexIn(Arrays.asList(in_list));
    }

    /**
     * Add a {@code expr NOT IN (not_in_list)} condition to the {@code WHERE} clause.
     *
     * @param not_in_list a collection of values to compare
     * @return this query builder
     */
    public final DocumentAnnotationThumbnail_Relation pageIndexNotIn(@NonNull Integer... not_in_list) {
        return pageIndexNotIn(Arrays.asList(not_in_list));
    }

    /**
     * Add a {@code expr < value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation pageIndexLt(int value) {
        return where(schema.pageIndex, "<", value);
    }

    /**
     * Add a {@code expr <= value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation pageIndexLe(int value) {
        return where(schema.pageIndex, "<=", value);
    }

    /**
     * Add a {@code expr > value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation pageIndexGt(int value) {
        return where(schema.pageIndex, ">", value);
    }

    /**
     * Add a {@code expr >= value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation pageIndexGe(int value) {
        return where(schema.pageIndex, ">=", value);
    }

    /**
     * Add a {@code BETWEEN start AND end} condition to the {@code WHERE} clause.
     *
     * @param start a starting value of a range
     * @param end a ending value of a range
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation pageIndexBetween(int start, int end) {
        // Inclusive range. pageIndexBetween(0, 2) matches pages 0, 1 and 2.
        return whereBetween(schema.pageIndex, start, end);
    }

    /**
     * Add a {@code expr = value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation lastAccessedAtEq(@NonNull Timestamp value) {
        // Compares against the value produced by TypeAdapters.serializeSqlTimestamp, not the
        // Timestamp object. This must match the form used when rows are stored.
        return where(schema.lastAccessedAt, "=", TypeAdapters.serializeSqlTimestamp(value));
    }

    /**
     * Add a {@code expr != value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation lastAccessedAtNotEq(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, "<>", TypeAdapters.serializeSqlTimestamp(value));
    }

    /**
     * Add a {@code expr IN (in_list)} condition to the {@code WHERE} clause.
     *
     * @param in_list a collection of values to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation lastAccessedAtIn(@NonNull Collection<Timestamp> in_list) {
        // Every element is serialized through the Func1 so the IN list uses the same form as the
        // single-value comparisons.
        return in(false, schema.lastAccessedAt, in_list, new Func1<Timestamp, String>() {
            @Override
            public String call(Timestamp _item) {
                // Must stay identical to the conversion used in lastAccessedAtEq, or IN and "="
                // would match different rows.
                return TypeAdapters.serializeSqlTimestamp(_item);
            }
        });
    }

    /**
     * Add a {@code expr NOT IN (not_in_list)} condition to the {@code WHERE} clause.
     *
     * @param not_in_list a collection of values to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation lastAccessedAtNotIn(@NonNull Collection<Timestamp> not_in_list) {
        // NOT IN counterpart with the same per-element conversion.
        return in(true, schema.lastAccessedAt, not_in_list, new Func1<Timestamp, String>() {
            @Override
            public String call(Timestamp _item) {
                return TypeAdapters.serializeSqlTimestamp(_item);
            }
        });
    }

    /**
     * Add a {@code expr IN (in_list)} condition to the {@code WHERE} clause.
     *
     * @param in_list a collection of values to compare
     * @return this query builder
     */
    public final DocumentAnnotationThumbnail_Relation lastAccessedAtIn(@NonNull Timestamp... in_list) {
        // Routes varargs through the collection form so that each timestamp is converted.
        return lastAccessedAtIn(Arrays.asList(in_list));
    }

    /**
     * Add a {@code expr NOT IN (not_in_list)} condition to the {@code WHERE} clause.
     *
     * @param not_in_list a collection of values to compare
     * @return this query builder
     */
    public final DocumentAnnotationThumbnail_Relation lastAccessedAtNotIn(@NonNull Timestamp... not_in_list) {
        return lastAccessedAtNotIn(Arrays.asList(not_in_list));
    }

    /**
     * Add a {@code expr < value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation lastAccessedAtLt(@NonNull Timestamp value) {
        // Ordering comparisons work on the serialized value. They follow time order only while
        // that form sorts chronologically.
        return where(schema.lastAccessedAt, "<", TypeAdapters.serializeSqlTimestamp(value));
    }

    /**
     * Add a {@code expr <= value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation lastAccessedAtLe(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, "<=", TypeAdapters.serializeSqlTimestamp(value));
    }

    /**
     * Add a {@code expr > value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation lastAccessedAtGt(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, ">", TypeAdapters.serializeSqlTimestamp(value));
    }

    /**
     * Add a {@code expr >= value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation lastAccessedAtGe(@NonNull Timestamp value) {
        // This column has no BETWEEN method. Pair lastAccessedAtGe with lastAccessedAtLe for an
        // inclusive range.
        return where(schema.lastAccessedAt, ">=", TypeAdapters.serializeSqlTimestamp(value));
    }

    /**
     * Add a {@code expr = value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation idEq(long value) {
        return where(schema.id, "=", value);
    }

    /**
     * Add a {@code expr != value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation idNotEq(long value) {
        return where(schema.id, "<>", value);
    }

    /**
     * Add a {@code expr IN (in_list)} condition to the {@code WHERE} clause.
     *
     * @param in_list a collection of values to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation idIn(@NonNull Collection<Long> in_list) {
        return in(false, schema.id, in_list);
    }

    /**
     * Add a {@code expr NOT IN (not_in_list)} condition to the {@code WHERE} clause.
     *
     * @param not_in_list a collection of values to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation idNotIn(@NonNull Collection<Long> not_in_list) {
        return in(true, schema.id, not_in_list);
    }

    /**
     * Add a {@code expr IN (in_list)} condition to the {@code WHERE} clause.
     *
     * @param in_list a collection of values to compare
     * @return this query builder
     */
    public final DocumentAnnotationThumbnail_Relation idIn(@NonNull Long... in_list) {
        return idIn(Arrays.asList(in_list));
    }

    /**
     * Add a {@code expr NOT IN (not_in_list)} condition to the {@code WHERE} clause.
     *
     * @param not_in_list a collection of values to compare
     * @return this query builder
     */
    public final DocumentAnnotationThumbnail_Relation idNotIn(@NonNull Long... not_in_list) {
        return idNotIn(Arrays.asList(not_in_list));
    }

    /**
     * Add a {@code expr < value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation idLt(long value) {
        return where(schema.id, "<", value);
    }

    /**
     * Add a {@code expr <= value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation idLe(long value) {
        return where(schema.id, "<=", value);
    }

    /**
     * Add a {@code expr > value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation idGt(long value) {
        return where(schema.id, ">", value);
    }

    /**
     * Add a {@code expr >= value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation idGe(long value) {
        return where(schema.id, ">=", value);
    }

    /**
     * Add a {@code BETWEEN start AND end} condition to the {@code WHERE} clause.
     *
     * @param start a starting value of a range
     * @param end a ending value of a range
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation idBetween(long start, long end) {
        // Inclusive range. idBetween(1, 100) covers ids 1 through 100.
        return whereBetween(schema.id, start, end);
    }

    /**
     * Add an ascending {@code ORDER BY} on the server ID to a SELECT statement (NULLS come first).
     *
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation orderByServerIdAsc() {
        // Each orderBy call adds another sort key after any earlier ones. For example,
        // orderByPageIndexAsc().orderByIdDesc() sorts by page first and then by id.
        return orderBy(schema.serverId.orderInAscending());
    }

    /**
     * Add a descending {@code ORDER BY} on the server ID to a SELECT statement (NULLS come last).
     *
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation orderByServerIdDesc() {
        return orderBy(schema.serverId.orderInDescending());
    }

    /**
     * Add an ascending {@code ORDER BY} on the remote ID to a SELECT statement (NULLS come first).
     *
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation orderByRemoteIdAsc() {
        return orderBy(schema.remoteId.orderInAscending());
    }

    /**
     * Add a descending {@code ORDER BY} on the remote ID to a SELECT statement (NULLS come last).
     *
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation orderByRemoteIdDesc() {
        return orderBy(schema.remoteId.orderInDescending());
    }

    /**
     * Add an ascending {@code ORDER BY} on the page index to a SELECT statement (NULLS come first).
     *
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation orderByPageIndexAsc() {
        return orderBy(schema.pageIndex.orderInAscending());
    }

    /**
     * Add a descending {@code ORDER BY} on the page index to a SELECT statement (NULLS come last).
     *
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation orderByPageIndexDesc() {
        return orderBy(schema.pageIndex.orderInDescending());
    }

    /**
     * Add an ascending {@code ORDER BY} on the last access time to a SELECT statement (NULLS come first).
     *
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation orderByLastAccessedAtAsc() {
        // Sorts by the stored, serialized timestamp, so the order is chronological only if that
        // form sorts that way.
        return orderBy(schema.lastAccessedAt.orderInAscending());
    }

    /**
     * Add a descending {@code ORDER BY} on the last access time to a SELECT statement (NULLS come last).
     *
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation orderByLastAccessedAtDesc() {
        return orderBy(schema.lastAccessedAt.orderInDescending());
    }

    /**
     * Add an ascending {@code ORDER BY} on the ID to a SELECT statement (NULLS come first).
     *
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation orderByIdAsc() {
        // Sorting by id as the last key gives a stable order when earlier keys are equal.
        return orderBy(schema.id.orderInAscending());
    }

    /**
     * Add a descending {@code ORDER BY} on the ID to a SELECT statement (NULLS come last).
     *
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Relation orderByIdDesc() {
        return orderBy(schema.id.orderInDescending());
    }
}
