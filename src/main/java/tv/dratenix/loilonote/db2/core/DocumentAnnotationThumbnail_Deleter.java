package tv.dratenix.loilonote.db2.core;

import android.support.annotation.NonNull;

import com.github.gfx.android.orma.Deleter;
import com.github.gfx.android.orma.OrmaConnection;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;

import rx.functions.Func1;

import tv.dratenix.loilonote.db2.TypeAdapters;

/** Class DocumentAnnotationThumbnail.
 * Condition methods of a SQL Delete statement.
 * @see tv.dratenix.loilonote.db2.core.DocumentAnnotationThumbnail
 */
public class DocumentAnnotationThumbnail_Deleter extends Deleter<DocumentAnnotationThumbnail, DocumentAnnotationThumbnail_Deleter> {

    /**
     * The column set this builder filters on. Every condition method reads its column from here,
     * so it must be set before any of them are called.
     */
    final DocumentAnnotationThumbnail_Schema schema;

    /**
     * Builds a deleter directly on a connection with an explicit schema, for a delete that does
     * not start from a relation.
     */
    public DocumentAnnotationThumbnail_Deleter(OrmaConnection conn, DocumentAnnotationThumbnail_Schema schema) {
        super(conn);
        this.schema = schema;
    }

    /**
     * Builds a deleter from a relation, so the delete targets the same table through the
     * relation's schema.
     */
    public DocumentAnnotationThumbnail_Deleter(DocumentAnnotationThumbnail_Relation relation) {
        super(relation);
        // Takes the schema from the relation rather than a separate argument, so the deleter and
        // its source relation cannot disagree on columns.
        schema = relation.getSchema();
    }

    @NonNull
    @Override
    public DocumentAnnotationThumbnail_Schema getSchema() {
        return schema;
    }

    /**
     * Add a {@code expr = value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter serverIdEq(long value) {
        // Each call adds one more condition and returns this same builder, so calls chain, for
        // example serverIdEq(5).pageIndexEq(0).
        return where(schema.serverId, "=", value);
    }

    /**
     * Add a {@code expr != value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter serverIdNotEq(long value) {
        // SQL writes inequality as "<>", which is why "!=" from the method name does not appear
        // here.
        return where(schema.serverId, "<>", value);
    }

    /**
     * Add a {@code expr IN (in_list)} condition to the {@code WHERE} clause.
     *
     * @param in_list a collection of values to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter serverIdIn(@NonNull Collection<Long> in_list) {
        // The first argument false selects IN, and true selects NOT IN in the matching method
        // below.
        return in(false, schema.serverId, in_list);
    }

    /**
     * Add a {@code expr NOT IN (not_in_list)} condition to the {@code WHERE} clause.
     *
     * @param not_in_list a collection of values to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter serverIdNotIn(@NonNull Collection<Long> not_in_list) {
        return in(true, schema.serverId, not_in_list);
    }

    /**
     * Add a {@code expr IN (in_list)} condition to the {@code WHERE} clause.
     *
     * @param in_list a collection of values to compare
     * @return this query builder
     */
    public final DocumentAnnotationThumbnail_Deleter serverIdIn(@NonNull Long... in_list) {
        // Arrays.asList wraps the varargs array without copying it. Passing a null array, rather
        // than no arguments, throws NullPointerException here.
        return serverIdIn(Arrays.asList(in_list));
    }

    /**
     * Add a {@code expr NOT IN (not_in_list)} condition to the {@code WHERE} clause.
     *
     * @param not_in_list a collection of values to compare
     * @return this query builder
     */
    public final DocumentAnnotationThumbnail_Deleter serverIdNotIn(@NonNull Long... not_in_list) {
        return serverIdNotIn(Arrays.asList(not_in_list));
    }

    /**
     * Add a {@code expr < value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter serverIdLt(long value) {
        return where(schema.serverId, "<", value);
    }

    /**
     * Add a {@code expr <= value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter serverIdLe(long value) {
        return where(schema.serverId, "<=", value);
    }

    /**
     * Add a {@code expr > value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter serverIdGt(long value) {
        return where(schema.serverId, ">", value);
    }

    /**
     * Add a {@code expr >= value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter serverIdGe(long value) {
        return where(schema.serverId, ">=", value);
    }

    /**
     * Add a {@code BETWEEN start AND end} condition to the {@code WHERE} clause.
     *
     * @param start a starting value of a range
     * @param end a ending value of a range
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter serverIdBetween(long start, long end) {
        // BETWEEN includes both ends. For example, serverIdBetween(3, 5) matches 3, 4 and 5, and a
        // start greater than the end matches no rows.
        return whereBetween(schema.serverId, start, end);
    }

    /**
     * Add a {@code expr = value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter remoteIdEq(long value) {
        return where(schema.remoteId, "=", value);
    }

    /**
     * Add a {@code expr != value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter remoteIdNotEq(long value) {
        return where(schema.remoteId, "<>", value);
    }

    /**
     * Add a {@code expr IN (in_list)} condition to the {@code WHERE} clause.
     *
     * @param in_list a collection of values to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter remoteIdIn(@NonNull Collection<Long> in_list) {
        return in(false, schema.remoteId, in_list);
    }

    /**
     * Add a {@code expr NOT IN (not_in_list)} condition to the {@code WHERE} clause.
     *
     * @param not_in_list a collection of values to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter remoteIdNotIn(@NonNull Collection<Long> not_in_list) {
        return in(true, schema.remoteId, not_in_list);
    }

    /**
     * Add a {@code expr IN (in_list)} condition to the {@code WHERE} clause.
     *
     * @param in_list a collection of values to compare
     * @return this query builder
     */
    public final DocumentAnnotationThumbnail_Deleter remoteIdIn(@NonNull Long... in_list) {
        return remoteIdIn(Arrays.asList(in_list));
    }

    /**
     * Add a {@code expr NOT IN (not_in_list)} condition to the {@code WHERE} clause.
     *
     * @param not_in_list a collection of values to compare
     * @return this query builder
     */
    public final DocumentAnnotationThumbnail_Deleter remoteIdNotIn(@NonNull Long... not_in_list) {
        return remoteIdNotIn(Arrays.asList(not_in_list));
    }

    /**
     * Add a {@code expr < value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter remoteIdLt(long value) {
        return where(schema.remoteId, "<", value);
    }

    /**
     * Add a {@code expr <= value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter remoteIdLe(long value) {
        return where(schema.remoteId, "<=", value);
    }

    /**
     * Add a {@code expr > value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter remoteIdGt(long value) {
        return where(schema.remoteId, ">", value);
    }

    /**
     * Add a {@code expr >= value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter remoteIdGe(long value) {
        return where(schema.remoteId, ">=", value);
    }

    /**
     * Add a {@code BETWEEN start AND end} condition to the {@code WHERE} clause.
     *
     * @param start a starting value of a range
     * @param end a ending value of a range
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter remoteIdBetween(long start, long end) {
        // Inclusive on both ends, like the other BETWEEN methods. remoteIdBetween(10, 10) behaves
        // the same as remoteIdEq(10).
        return whereBetween(schema.remoteId, start, end);
    }

    /**
     * Add a {@code expr = value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter pageIndexEq(int value) {
        // pageIndex is compared as an int, so these methods take int values, while the other
        // columns take long values.
        return where(schema.pageIndex, "=", value);
    }

    /**
     * Add a {@code expr != value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter pageIndexNotEq(int value) {
        return where(schema.pageIndex, "<>", value);
    }

    /**
     * Add a {@code expr IN (in_list)} condition to the {@code WHERE} clause.
     *
     * @param in_list a collection of values to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter pageIndexIn(@NonNull Collection<Integer> in_list) {
        return in(false, schema.pageIndex, in_list);
    }

    /**
     * Add a {@code expr NOT IN (not_in_list)} condition to the {@code WHERE} clause.
     *
     * @param not_in_list a collection of values to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter pageIndexNotIn(@NonNull Collection<Integer> not_in_list) {
        return in(true, schema.pageIndex, not_in_list);
    }

    /**
     * Add a {@code expr IN (in_list)} condition to the {@code WHERE} clause.
     *
     * @param in_list a collection of values to compare
     * @return this query builder
     */
    public final DocumentAnnotationThumbnail_Deleter pageIndexIn(@NonNull Integer... in_list) {
        return pageIndexIn(Arrays.asList(in_list));
    }

    /**
     * Add a {@code expr NOT IN (not_in_list)} condition to the {@code WHERE} clause.
     *
     * @param not_in_list a collection of values to compare
     * @return this query builder
     */
    public final DocumentAnnotationThumbnail_Deleter pageIndexNotIn(@NonNull Integer... not_in_list) {
        return pageIndexNotIn(Arrays.asList(not_in_list));
    }

    /**
     * Add a {@code expr < value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter pageIndexLt(int value) {
        return where(schema.pageIndex, "<", value);
    }

    /**
     * Add a {@code expr <= value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter pageIndexLe(int value) {
        return where(schema.pageIndex, "<=", value);
    }

    /**
     * Add a {@code expr > value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter pageIndexGt(int value) {
        return where(schema.pageIndex, ">", value);
    }

    /**
     * Add a {@code expr >= value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter pageIndexGe(int value) {
        return where(schema.pageIndex, ">=", value);
    }

    /**
     * Add a {@code BETWEEN start AND end} condition to the {@code WHERE} clause.
     *
     * @param start a starting value of a range
     * @param end a ending value of a range
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter pageIndexBetween(int start, int end) {
        // Inclusive range. pageIndexBetween(0, 2) matches pages 0, 1 and 2.
        return whereBetween(schema.pageIndex, start, end);
    }

    /**
     * Add a {@code expr = value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter lastAccessedAtEq(@NonNull Timestamp value) {
        // The Timestamp is converted with TypeAdapters.serializeSqlTimestamp before comparison, so
        // the condition compares the serialized form, not the Java object. Any change to that
        // serialization must stay consistent with how rows are written.
        return where(schema.lastAccessedAt, "=", TypeAdapters.serializeSqlTimestamp(value));
    }

    /**
     * Add a {@code expr != value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter lastAccessedAtNotEq(@NonNull Timestamp value) {
        // Uses the same serialization as the equality method, so a timestamp that matches "=" is
        // excluded here.
        return where(schema.lastAccessedAt, "<>", TypeAdapters.serializeSqlTimestamp(value));
    }

    /**
     * Add a {@code expr IN (in_list)} condition to the {@code WHERE} clause.
     *
     * @param in_list a collection of values to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter lastAccessedAtIn(@NonNull Collection<Timestamp> in_list) {
        // Each element of the collection goes through the Func1 below, so the list holds
        // serialized values of the same form as the single-value comparisons.
        return in(false, schema.lastAccessedAt, in_list, new Func1<Timestamp, String>() {
            @Override
            public String call(Timestamp _item) {
                // Must use the same conversion as lastAccessedAtEq. Otherwise IN and "=" could
                // disagree on which rows match.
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
    public DocumentAnnotationThumbnail_Deleter lastAccessedAtNotIn(@NonNull Collection<Timestamp> not_in_list) {
        // NOT IN counterpart of the method above, with the same per-element conversion.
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
    public final DocumentAnnotationThumbnail_Deleter lastAccessedAtIn(@NonNull Timestamp... in_list) {
        // Delegates to the collection form so that varargs input also gets the per-element
        // timestamp conversion.
        return lastAccessedAtIn(Arrays.asList(in_list));
    }

    /**
     * Add a {@code expr NOT IN (not_in_list)} condition to the {@code WHERE} clause.
     *
     * @param not_in_list a collection of values to compare
     * @return this query builder
     */
    public final DocumentAnnotationThumbnail_Deleter lastAccessedAtNotIn(@NonNull Timestamp... not_in_list) {
        return lastAccessedAtNotIn(Arrays.asList(not_in_list));
    }

    /**
     * Add a {@code expr < value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter lastAccessedAtLt(@NonNull Timestamp value) {
        // Less-than on the serialized value. The result follows time order only while the
        // serialized form sorts in time order.
        return where(schema.lastAccessedAt, "<", TypeAdapters.serializeSqlTimestamp(value));
    }

    /**
     * Add a {@code expr <= value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter lastAccessedAtLe(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, "<=", TypeAdapters.serializeSqlTimestamp(value));
    }

    /**
     * Add a {@code expr > value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter lastAccessedAtGt(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, ">", TypeAdapters.serializeSqlTimestamp(value));
    }

    /**
     * Add a {@code expr >= value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter lastAccessedAtGe(@NonNull Timestamp value) {
        // This column has no BETWEEN method in this class. Combine lastAccessedAtGe and
        // lastAccessedAtLe for an inclusive range.
        return where(schema.lastAccessedAt, ">=", TypeAdapters.serializeSqlTimestamp(value));
    }

    /**
     * Add a {@code expr = value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter idEq(long value) {
        // Condition on the id column. The Relation's reload method finds a row with the same kind
        // of id equality.
        return where(schema.id, "=", value);
    }

    /**
     * Add a {@code expr != value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter idNotEq(long value) {
        return where(schema.id, "<>", value);
    }

    /**
     * Add a {@code expr IN (in_list)} condition to the {@code WHERE} clause.
     *
     * @param in_list a collection of values to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter idIn(@NonNull Collection<Long> in_list) {
        return in(false, schema.id, in_list);
    }

    /**
     * Add a {@code expr NOT IN (not_in_list)} condition to the {@code WHERE} clause.
     *
     * @param not_in_list a collection of values to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter idNotIn(@NonNull Collection<Long> not_in_list) {
        return in(true, schema.id, not_in_list);
    }

    /**
     * Add a {@code expr IN (in_list)} condition to the {@code WHERE} clause.
     *
     * @param in_list a collection of values to compare
     * @return this query builder
     */
    public final DocumentAnnotationThumbnail_Deleter idIn(@NonNull Long... in_list) {
        return idIn(Arrays.asList(in_list));
    }

    /**
     * Add a {@code expr NOT IN (not_in_list)} condition to the {@code WHERE} clause.
     *
     * @param not_in_list a collection of values to compare
     * @return this query builder
     */
    public final DocumentAnnotationThumbnail_Deleter idNotIn(@NonNull Long... not_in_list) {
        return idNotIn(Arrays.asList(not_in_list));
    }

    /**
     * Add a {@code expr < value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter idLt(long value) {
        return where(schema.id, "<", value);
    }

    /**
     * Add a {@code expr <= value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter idLe(long value) {
        return where(schema.id, "<=", value);
    }

    /**
     * Add a {@code expr > value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter idGt(long value) {
        return where(schema.id, ">", value);
    }

    /**
     * Add a {@code expr >= value} condition to the {@code WHERE} clause.
     *
     * @param value a value to compare
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter idGe(long value) {
        return where(schema.id, ">=", value);
    }

    /**
     * Add a {@code BETWEEN start AND end} condition to the {@code WHERE} clause.
     *
     * @param start a starting value of a range
     * @param end a ending value of a range
     * @return this query builder
     */
    public DocumentAnnotationThumbnail_Deleter idBetween(long start, long end) {
        // Inclusive on both ends. idBetween(1, 100) covers ids 1 through 100.
        return whereBetween(schema.id, start, end);
    }
}
