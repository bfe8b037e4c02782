/*
 * Builds an UPDATE for thumbnail rows through chained calls. The column setters put new values
 * into the inherited contents, keyed by the backtick-quoted column name. The Eq, NotEq, In, NotIn,
 * Lt, Le, Gt, Ge and Between methods add WHERE conditions against the columns held in the schema
 * field. Every method returns the updater, so setters and conditions can be mixed in one chain.
 * Timestamp values pass through TypeAdapters.serializeSqlTimestamp both when set and when
 * compared, so stored and compared forms match.
 */
package tv.dratenix.loilonote.db2.core;

import android.support.annotation.NonNull;

import com.github.gfx.android.orma.OrmaConnection;
import com.github.gfx.android.orma.Updater;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;

import tv.dratenix.loilonote.db2.TypeAdapters;

/**
 * The updater of the {@link DocumentAnnotationThumbnail} model.
 */
public  class DocumentAnnotationThumbnail_Updater extends
    Updater<tv.dratenix.loilonote.db2.core.DocumentAnnotationThumbnail, tv.dratenix.loilonote.db2.core.DocumentAnnotationThumbnail_Updater> {
    /**
     * Column definitions that every condition method hands to where, in or whereBetween; it is
     * final, so once a constructor sets it, it stays the same for the updater's life.
     */
    final DocumentAnnotationThumbnail_Schema schema;

    /**
     * Starts an updater straight on a connection, with the schema supplied by the caller rather
     * than derived.
     */
    public DocumentAnnotationThumbnail_Updater(OrmaConnection conn, DocumentAnnotationThumbnail_Schema schema) {
        super(conn);
        this.schema = schema;
    }

    /**
     * Takes the schema from the relation itself, so the columns used in conditions are the same
     * objects that relation reports.
     */
    public DocumentAnnotationThumbnail_Updater(DocumentAnnotationThumbnail_Relation relation) {
        super(relation);
        this.schema = relation.getSchema();
    }

    /**
     * Narrows the base getter's return type to DocumentAnnotationThumbnail_Schema, so callers
     * reach its typed columns without a cast.
     */
    @NonNull
    @Override
    public DocumentAnnotationThumbnail_Schema getSchema() {
        return schema;
    }

    /**
     * Setters like this one only record a column value in contents; nothing is written to the
     * database by this call itself.
     */
    public DocumentAnnotationThumbnail_Updater serverId(long value) {
        contents.put("`serverId`", value);
        return this;
    }

    public DocumentAnnotationThumbnail_Updater remoteId(long value) {
        contents.put("`remoteId`", value);
        return this;
    }

    public DocumentAnnotationThumbnail_Updater pageIndex(int value) {
        contents.put("`pageIndex`", value);
        return this;
    }

    public DocumentAnnotationThumbnail_Updater sizeType(@NonNull String value) {
        contents.put("`sizeType`", value);
        return this;
    }

    public DocumentAnnotationThumbnail_Updater fileExtension(@NonNull String value) {
        contents.put("`fileExtension`", value);
        return this;
    }

    public DocumentAnnotationThumbnail_Updater generation(long value) {
        contents.put("`generation`", value);
        return this;
    }

    public DocumentAnnotationThumbnail_Updater byteLength(long value) {
        contents.put("`byteLength`", value);
        return this;
    }

    /**
     * The Timestamp is stored in its serialized form rather than as the object, the same form the
     * lastAccessedAt conditions below use when they compare.
     */
    public DocumentAnnotationThumbnail_Updater createdAt(@NonNull Timestamp value) {
        contents.put("`createdAt`", TypeAdapters.serializeSqlTimestamp(value));
        return this;
    }

    /**
     * Uses the same serializer as createdAt, so both timestamp columns receive values in one
     * format.
     */
    public DocumentAnnotationThumbnail_Updater lastAccessedAt(@NonNull Timestamp value) {
        contents.put("`lastAccessedAt`", TypeAdapters.serializeSqlTimestamp(value));
        return this;
    }

    /**
     * Condition methods add to the WHERE clause; chaining serverIdGe(10) then serverIdLt(20)
     * limits the update to rows with serverId from 10 up to 19.
     */
    public DocumentAnnotationThumbnail_Updater serverIdEq(long value) {
        return where(schema.serverId, "=", value);
    }

    /**
     * The operator <> is SQL's not-equal test.
     */
    public DocumentAnnotationThumbnail_Updater serverIdNotEq(long value) {
        return where(schema.serverId, "<>", value);
    }

    /**
     * The false flag makes in build a plain IN test; serverIdNotIn below passes true to negate it.
     */
    public DocumentAnnotationThumbnail_Updater serverIdIn(
            @NonNull
            Collection<Long> value) {
        return in(false, schema.serverId, value);
    }

    public DocumentAnnotationThumbnail_Updater serverIdNotIn(
            @NonNull
            Collection<Long> value) {
        return in(true, schema.serverId, value);
    }

    /**
     * The varargs form wraps the array with Arrays.asList and calls the Collection overload, so
     * serverIdIn(1L, 2L) builds the same condition as serverIdIn(Arrays.asList(1L, 2L)).
     */
    public final DocumentAnnotationThumbnail_Updater serverIdIn(
            @NonNull
            Long... value) {
        return serverIdIn(Arrays.asList(value));
    }

    public final DocumentAnnotationThumbnail_Updater serverIdNotIn(
            @NonNull
            Long... value) {
        return serverIdNotIn(Arrays.asList(value));
    }

    /**
     * Lt, Le, Gt and Ge map directly to the SQL operators <, <=, > and >= against the given value.
     */
    public DocumentAnnotationThumbnail_Updater serverIdLt(long value) {
        return where(schema.serverId, "<", value);
    }

    public DocumentAnnotationThumbnail_Updater serverIdLe(long value) {
        return where(schema.serverId, "<=", value);
    }

    public DocumentAnnotationThumbnail_Updater serverIdGt(long value) {
        return where(schema.serverId, ">", value);
    }

    public DocumentAnnotationThumbnail_Updater serverIdGe(long value) {
        return where(schema.serverId, ">=", value);
    }

    /**
     * The bounds go to whereBetween in start, end order; under SQL BETWEEN both ends are included,
     * so serverIdBetween(5, 7) matches 5, 6 and 7.
     */
    public DocumentAnnotationThumbnail_Updater serverIdBetween(long start, long end) {
        return whereBetween(schema.serverId, start, end);
    }

    /**
     * The remoteId conditions repeat the serverId pattern against schema.remoteId.
     */
    public DocumentAnnotationThumbnail_Updater remoteIdEq(long value) {
        return where(schema.remoteId, "=", value);
    }

    public DocumentAnnotationThumbnail_Updater remoteIdNotEq(long value) {
        return where(schema.remoteId, "<>", value);
    }

    public DocumentAnnotationThumbnail_Updater remoteIdIn(
            @NonNull
            Collection<Long> value) {
        return in(false, schema.remoteId, value);
    }

    public DocumentAnnotationThumbnail_Updater remoteIdNotIn(
            @NonNull
            Collection<Long> value) {
        return in(true, schema.remoteId, value);
    }

    public final DocumentAnnotationThumbnail_Updater remoteIdIn(
            @NonNull
            Long... value) {
        return remoteIdIn(Arrays.asList(value));
    }

    public final DocumentAnnotationThumbnail_Updater remoteIdNotIn(
            @NonNull
            Long... value) {
        return remoteIdNotIn(Arrays.asList(value));
    }

    public DocumentAnnotationThumbnail_Updater remoteIdLt(long value) {
        return where(schema.remoteId, "<", value);
    }

    public DocumentAnnotationThumbnail_Updater remoteIdLe(long value) {
        return where(schema.remoteId, "<=", value);
    }

    public DocumentAnnotationThumbnail_Updater remoteIdGt(long value) {
        return where(schema.remoteId, ">", value);
    }

    public DocumentAnnotationThumbnail_Updater remoteIdGe(long value) {
        return where(schema.remoteId, ">=", value);
    }

    public DocumentAnnotationThumbnail_Updater remoteIdBetween(long start, long end) {
        return whereBetween(schema.remoteId, start, end);
    }

    /**
     * The pageIndex conditions take int rather than long, and their collections hold Integer.
     */
    public DocumentAnnotationThumbnail_Updater pageIndexEq(int value) {
        return where(schema.pageIndex, "=", value);
    }

    public DocumentAnnotationThumbnail_Updater pageIndexNotEq(int value) {
        return where(schema.pageIndex, "<>", value);
    }

    public DocumentAnnotationThumbnail_Updater pageIndexIn(
            @NonNull
            Collection<Integer> value) {
        return in(false, schema.pageIndex, value);
    }

    public DocumentAnnotationThumbnail_Updater pageIndexNotIn(
            @NonNull
            Collection<Integer> value) {
        return in(true, schema.pageIndex, value);
    }

    public final DocumentAnnotationThumbnail_Updater pageIndexIn(
            @NonNull
            Integer... value) {
        return pageIndexIn(Arrays.asList(value));
    }

    public final DocumentAnnotationThumbnail_Updater pageIndexNotIn(
            @NonNull
            Integer... value) {
        return pageIndexNotIn(Arrays.asList(value));
    }

    public DocumentAnnotationThumbnail_Updater pageIndexLt(int value) {
        return where(schema.pageIndex, "<", value);
    }

    public DocumentAnnotationThumbnail_Updater pageIndexLe(int value) {
        return where(schema.pageIndex, "<=", value);
    }

    public DocumentAnnotationThumbnail_Updater pageIndexGt(int value) {
        return where(schema.pageIndex, ">", value);
    }

    public DocumentAnnotationThumbnail_Updater pageIndexGe(int value) {
        return where(schema.pageIndex, ">=", value);
    }

    public DocumentAnnotationThumbnail_Updater pageIndexBetween(int start, int end) {
        return whereBetween(schema.pageIndex, start, end);
    }

    /**
     * The argument is serialized before comparison, so the test runs against the stored serialized
     * form.
     */
    public DocumentAnnotationThumbnail_Updater lastAccessedAtEq(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, "=", TypeAdapters.serializeSqlTimestamp(value));
    }

    public DocumentAnnotationThumbnail_Updater lastAccessedAtNotEq(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, "<>", TypeAdapters.serializeSqlTimestamp(value));
    }

    /**
     * The Func1 turns each Timestamp in the collection into its serialized String before it joins
     * the IN list, matching how the column was written.
     */
    public DocumentAnnotationThumbnail_Updater lastAccessedAtIn(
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
    public DocumentAnnotationThumbnail_Updater lastAccessedAtNotIn(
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
     * Delegates to the Collection overload, so every varargs element still passes through the
     * serializer.
     */
    public final DocumentAnnotationThumbnail_Updater lastAccessedAtIn(
            @NonNull
            Timestamp... value) {
        return lastAccessedAtIn(Arrays.asList(value));
    }

    public final DocumentAnnotationThumbnail_Updater lastAccessedAtNotIn(
            @NonNull
            Timestamp... value) {
        return lastAccessedAtNotIn(Arrays.asList(value));
    }

    /**
     * Ordering tests compare serialized values, so their results follow the ordering of
     * serializeSqlTimestamp's output.
     */
    public DocumentAnnotationThumbnail_Updater lastAccessedAtLt(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, "<", TypeAdapters.serializeSqlTimestamp(value));
    }

    public DocumentAnnotationThumbnail_Updater lastAccessedAtLe(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, "<=", TypeAdapters.serializeSqlTimestamp(value));
    }

    public DocumentAnnotationThumbnail_Updater lastAccessedAtGt(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, ">", TypeAdapters.serializeSqlTimestamp(value));
    }

    public DocumentAnnotationThumbnail_Updater lastAccessedAtGe(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, ">=", TypeAdapters.serializeSqlTimestamp(value));
    }

    /**
     * The id conditions follow the serverId pattern; idEq(value) narrows the update to rows whose
     * id equals value.
     */
    public DocumentAnnotationThumbnail_Updater idEq(long value) {
        return where(schema.id, "=", value);
    }

    public DocumentAnnotationThumbnail_Updater idNotEq(long value) {
        return where(schema.id, "<>", value);
    }

    public DocumentAnnotationThumbnail_Updater idIn(
            @NonNull
            Collection<Long> value) {
        return in(false, schema.id, value);
    }

    public DocumentAnnotationThumbnail_Updater idNotIn(
            @NonNull
            Collection<Long> value) {
        return in(true, schema.id, value);
    }

    public final DocumentAnnotationThumbnail_Updater idIn(
            @NonNull
            Long... value) {
        return idIn(Arrays.asList(value));
    }

    public final DocumentAnnotationThumbnail_Updater idNotIn(
            @NonNull
            Long... value) {
        return idNotIn(Arrays.asList(value));
    }

    public DocumentAnnotationThumbnail_Updater idLt(long value) {
        return where(schema.id, "<", value);
    }

    public DocumentAnnotationThumbnail_Updater idLe(long value) {
        return where(schema.id, "<=", value);
    }

    public DocumentAnnotationThumbnail_Updater idGt(long value) {
        return where(schema.id, ">", value);
    }

    public DocumentAnnotationThumbnail_Updater idGe(long value) {
        return where(schema.id, ">=", value);
    }

    /**
     * Under SQL BETWEEN, idBetween(1, 3) covers ids 1, 2 and 3.
     */
    public DocumentAnnotationThumbnail_Updater idBetween(long start, long end) {
        return whereBetween(schema.id, start, end);
    }
}
