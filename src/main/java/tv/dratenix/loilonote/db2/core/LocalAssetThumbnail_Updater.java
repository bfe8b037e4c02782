/*
 * Builds an UPDATE on LocalAssetThumbnail rows in two halves: setter methods record new column
 * values in the inherited contents, and condition methods choose which rows change. Setters key
 * each value by the backtick-quoted column name and return this, so set and condition calls chain
 * in any order; condition methods return whatever the inherited where, in or whereBetween returns.
 * Timestamps are stored as the string from TypeAdapters.serializeSqlTimestamp both when set and
 * when compared, so both sides use one form. Setters cover every listed column except id, while
 * conditions cover localAssetId, pageIndex, lastAccessedAt and id.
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

public class LocalAssetThumbnail_Updater extends Updater<LocalAssetThumbnail, LocalAssetThumbnail_Updater> {
    /**
     * Supplies the column descriptors for the condition methods; the setters do not use it and
     * name columns by literal strings instead.
     */
    final LocalAssetThumbnail_Schema schema;

    public LocalAssetThumbnail_Updater(OrmaConnection conn, LocalAssetThumbnail_Schema schema) {
        super(conn);
        this.schema = schema;
    }

    public LocalAssetThumbnail_Updater(LocalAssetThumbnail_Relation relation) {
        super(relation);
        // Takes the schema from the relation so conditions refer to the same column descriptors
        // the relation uses.
        this.schema = relation.getSchema();
    }

    @NonNull
    @Override
    public LocalAssetThumbnail_Schema getSchema() {
        return this.schema;
    }

    public LocalAssetThumbnail_Updater localAssetId(long value) {
        // The key is the column name in SQL backtick quoting, kept apart from the schema, so a
        // renamed column has to change both here and in the schema.
        contents.put("`localAssetId`", value);
        return this;
    }
    public LocalAssetThumbnail_Updater pageIndex(int value) {
        contents.put("`pageIndex`", value);
        return this;
    }
    public LocalAssetThumbnail_Updater sizeType(@NonNull String value) {
        // String setters are marked NonNull and store the value without conversion.
        contents.put("`sizeType`", value);
        return this;
    }
    public LocalAssetThumbnail_Updater fileExtension(@NonNull String value) {
        contents.put("`fileExtension`", value);
        return this;
    }
    public LocalAssetThumbnail_Updater byteLength(long value) {
        contents.put("`byteLength`", value);
        return this;
    }
    public LocalAssetThumbnail_Updater createdAt(@NonNull Timestamp value) {
        // createdAt and lastAccessedAt are stored as serialized strings rather than Timestamp
        // objects, in the same form the condition methods compare against.
        contents.put("`createdAt`", TypeAdapters.serializeSqlTimestamp(value));
        return this;
    }
    public LocalAssetThumbnail_Updater lastAccessedAt(@NonNull Timestamp value) {
        contents.put("`lastAccessedAt`", TypeAdapters.serializeSqlTimestamp(value));
        return this;
    }

    //
    // Conditions

    public LocalAssetThumbnail_Updater localAssetIdEq(long value) {
        // Conditions go through the schema's column objects, not the quoted strings the setters
        // use; a chain such as localAssetIdEq(7).byteLength(0) limits the byteLength change to
        // rows with localAssetId 7.
        return where(schema.localAssetId, "=", value);
    }

    public LocalAssetThumbnail_Updater localAssetIdNotEq(long value) {
        return where(schema.localAssetId, "<>", value);
    }

    public LocalAssetThumbnail_Updater localAssetIdIn(@NonNull Collection<Long> in) {
        // false picks the In form; localAssetIdNotIn passes true for the NotIn form.
        return in(false, schema.localAssetId, in);
    }

    public LocalAssetThumbnail_Updater localAssetIdNotIn(@NonNull Collection<Long> notIn) {
        return in(true, schema.localAssetId, notIn);
    }

    public final LocalAssetThumbnail_Updater localAssetIdIn(@NonNull Long... in) {
        // Wraps the varargs array in a fixed-size list view and delegates; it is final, so it
        // always routes through the Collection form.
        return localAssetIdIn(Arrays.asList(in));
    }

    public final LocalAssetThumbnail_Updater localAssetIdNotIn(@NonNull Long... notIn) {
        return localAssetIdNotIn(Arrays.asList(notIn));
    }

    public LocalAssetThumbnail_Updater localAssetIdLt(long value) {
        return where(schema.localAssetId, "<", value);
    }

    public LocalAssetThumbnail_Updater localAssetIdLe(long value) {
        return where(schema.localAssetId, "<=", value);
    }

    public LocalAssetThumbnail_Updater localAssetIdGt(long value) {
        return where(schema.localAssetId, ">", value);
    }

    public LocalAssetThumbnail_Updater localAssetIdGe(long value) {
        return where(schema.localAssetId, ">=", value);
    }

    public LocalAssetThumbnail_Updater localAssetIdBetween(long value1, long value2) {
        // Bounds reach whereBetween in the order given, with no swap.
        return whereBetween(schema.localAssetId, value1, value2);
    }


    public LocalAssetThumbnail_Updater pageIndexEq(int value) {
        // pageIndex conditions take int, the same type as its setter.
        return where(schema.pageIndex, "=", value);
    }

    public LocalAssetThumbnail_Updater pageIndexNotEq(int value) {
        return where(schema.pageIndex, "<>", value);
    }

    public LocalAssetThumbnail_Updater pageIndexIn(@NonNull Collection<Integer> in) {
        return in(false, schema.pageIndex, in);
    }

    public LocalAssetThumbnail_Updater pageIndexNotIn(@NonNull Collection<Integer> notIn) {
        return in(true, schema.pageIndex, notIn);
    }

    public final LocalAssetThumbnail_Updater pageIndexIn(@NonNull Integer... in) {
        return pageIndexIn(Arrays.asList(in));
    }

    public final LocalAssetThumbnail_Updater pageIndexNotIn(@NonNull Integer... notIn) {
        return pageIndexNotIn(Arrays.asList(notIn));
    }

    public LocalAssetThumbnail_Updater pageIndexLt(int value) {
        return where(schema.pageIndex, "<", value);
    }

    public LocalAssetThumbnail_Updater pageIndexLe(int value) {
        return where(schema.pageIndex, "<=", value);
    }

    public LocalAssetThumbnail_Updater pageIndexGt(int value) {
        return where(schema.pageIndex, ">", value);
    }

    public LocalAssetThumbnail_Updater pageIndexGe(int value) {
        return where(schema.pageIndex, ">=", value);
    }

    public LocalAssetThumbnail_Updater pageIndexBetween(int value1, int value2) {
        return whereBetween(schema.pageIndex, value1, value2);
    }


    public LocalAssetThumbnail_Updater lastAccessedAtEq(@NonNull Timestamp value) {
        // Serializing the argument here lets lastAccessedAtEq(t) match a row written with
        // lastAccessedAt(t) through this updater.
        return where(schema.lastAccessedAt, "=", TypeAdapters.serializeSqlTimestamp(value));
    }

    public LocalAssetThumbnail_Updater lastAccessedAtNotEq(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, "<>", TypeAdapters.serializeSqlTimestamp(value));
    }

    public LocalAssetThumbnail_Updater lastAccessedAtIn(@NonNull Collection<Timestamp> in) {
        // The Func1 serializes each element of the collection the same way before in uses it.
        return in(false, schema.lastAccessedAt, in, new Func1<Timestamp, String>() {
            @Override
            public String call(Timestamp value) {
                return TypeAdapters.serializeSqlTimestamp(value);
            }
        });
    }

    public LocalAssetThumbnail_Updater lastAccessedAtNotIn(@NonNull Collection<Timestamp> notIn) {
        return in(true, schema.lastAccessedAt, notIn, new Func1<Timestamp, String>() {
            @Override
            public String call(Timestamp value) {
                return TypeAdapters.serializeSqlTimestamp(value);
            }
        });
    }

    public final LocalAssetThumbnail_Updater lastAccessedAtIn(@NonNull Timestamp... in) {
        return lastAccessedAtIn(Arrays.asList(in));
    }

    public final LocalAssetThumbnail_Updater lastAccessedAtNotIn(@NonNull Timestamp... notIn) {
        return lastAccessedAtNotIn(Arrays.asList(notIn));
    }

    public LocalAssetThumbnail_Updater lastAccessedAtLt(@NonNull Timestamp value) {
        // Range tests compare serialized strings, so they follow time order only where
        // serializeSqlTimestamp's text sorts in time order.
        return where(schema.lastAccessedAt, "<", TypeAdapters.serializeSqlTimestamp(value));
    }

    public LocalAssetThumbnail_Updater lastAccessedAtLe(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, "<=", TypeAdapters.serializeSqlTimestamp(value));
    }

    public LocalAssetThumbnail_Updater lastAccessedAtGt(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, ">", TypeAdapters.serializeSqlTimestamp(value));
    }

    public LocalAssetThumbnail_Updater lastAccessedAtGe(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, ">=", TypeAdapters.serializeSqlTimestamp(value));
    }


    public LocalAssetThumbnail_Updater idEq(long value) {
        // id can pick rows but has no setter here, so an update built by this class cannot change
        // it.
        return where(schema.id, "=", value);
    }

    public LocalAssetThumbnail_Updater idNotEq(long value) {
        return where(schema.id, "<>", value);
    }

    public LocalAssetThumbnail_Updater idIn(@NonNull Collection<Long> in) {
        return in(false, schema.id, in);
    }

    public LocalAssetThumbnail_Updater idNotIn(@NonNull Collection<Long> notIn) {
        return in(true, schema.id, notIn);
    }

    public final LocalAssetThumbnail_Updater idIn(@NonNull Long... in) {
        return idIn(Arrays.asList(in));
    }

    public final LocalAssetThumbnail_Updater idNotIn(@NonNull Long... notIn) {
        return idNotIn(Arrays.asList(notIn));
    }

    public LocalAssetThumbnail_Updater idLt(long value) {
        return where(schema.id, "<", value);
    }

    public LocalAssetThumbnail_Updater idLe(long value) {
        return where(schema.id, "<=", value);
    }

    public LocalAssetThumbnail_Updater idGt(long value) {
        return where(schema.id, ">", value);
    }

    public LocalAssetThumbnail_Updater idGe(long value) {
        return where(schema.id, ">=", value);
    }

    public LocalAssetThumbnail_Updater idBetween(long value1, long value2) {
        return whereBetween(schema.id, value1, value2);
    }

}
