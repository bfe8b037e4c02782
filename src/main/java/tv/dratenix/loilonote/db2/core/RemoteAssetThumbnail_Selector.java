/*
 * Builds filtered, ordered queries over stored remote-asset thumbnail rows and runs aggregate
 * queries over them, as a fluent Orma selector. Each filter method turns one comparison on one
 * column into a call to the inherited where, in or whereBetween helpers, using column objects
 * taken from the shared schema field. Timestamp arguments go through
 * TypeAdapters.serializeSqlTimestamp first, so conditions compare the stored serialized form. The
 * aggregate methods at the end run the accumulated query with a single MIN, MAX, SUM or AVG column
 * and read one value back from the cursor.
 */
package tv.dratenix.loilonote.db2.core;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.github.gfx.android.orma.OrmaConnection;
import com.github.gfx.android.orma.Selector;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import rx.functions.Func1;

import tv.dratenix.loilonote.db2.TypeAdapters;

/**
 * Every condition and ordering method returns the value of the inherited helper it calls, typed as
 * this selector, so calls can be chained, for example serverIdEq(5).pageIndexGe(0).orderByIdAsc().
 */
public class RemoteAssetThumbnail_Selector extends Selector<RemoteAssetThumbnail, RemoteAssetThumbnail_Selector> {

    /**
     * Column definitions used by every condition, ordering and aggregate method; it is set once in
     * each constructor and never reassigned.
     */
    final RemoteAssetThumbnail_Schema schema;

    /**
     * Starts a new selector on the given connection, with the schema the column references are
     * read from.
     */
    public RemoteAssetThumbnail_Selector(OrmaConnection conn, RemoteAssetThumbnail_Schema schema) {
        super(conn);
        this.schema = schema;
    }

    /**
     * Copy constructor: the new selector takes the same schema object as the source, and the
     * superclass copies whatever query state it keeps.
     */
    public RemoteAssetThumbnail_Selector(RemoteAssetThumbnail_Selector other) {
        super(other);
        schema = other.getSchema();
    }

    /**
     * Builds a selector from a relation and takes the relation's schema.
     */
    public RemoteAssetThumbnail_Selector(RemoteAssetThumbnail_Relation relation) {
        super(relation);
        schema = relation.getSchema();
    }

    @Override
    public RemoteAssetThumbnail_Selector clone() {
        // Cloning goes through the copy constructor, so a clone shares its schema with the
        // original.
        return new RemoteAssetThumbnail_Selector(this);
    }

    @NonNull
    @Override
    public RemoteAssetThumbnail_Schema getSchema() {
        return schema;
    }

    /**
     * Each serverId method maps to one SQL comparison with the long bound as the value.
     */
    public RemoteAssetThumbnail_Selector serverIdEq(long value) {
        return where(schema.serverId, "=", value);
    }

    public RemoteAssetThumbnail_Selector serverIdNotEq(long value) {
        return where(schema.serverId, "<>", value);
    }

    public RemoteAssetThumbnail_Selector serverIdIn(@NonNull Collection<Long> values) {
        // The boolean passed to in picks the form: false here for IN, true in serverIdNotIn for
        // NOT IN over the same column and values.
        return in(false, schema.serverId, values);
    }

    public RemoteAssetThumbnail_Selector serverIdNotIn(@NonNull Collection<Long> values) {
        return in(true, schema.serverId, values);
    }

    public final RemoteAssetThumbnail_Selector serverIdIn(@NonNull Long... values) {
        // Arrays.asList wraps the varargs array as a fixed-size list without copying elements,
        // then delegates to the Collection overload.
        List<Long> list = Arrays.asList(values);
        return serverIdIn(list);
    }

    public final RemoteAssetThumbnail_Selector serverIdNotIn(@NonNull Long... values) {
        List<Long> list = Arrays.asList(values);
        return serverIdNotIn(list);
    }

    public RemoteAssetThumbnail_Selector serverIdLt(long value) {
        return where(schema.serverId, "<", value);
    }

    public RemoteAssetThumbnail_Selector serverIdLe(long value) {
        return where(schema.serverId, "<=", value);
    }

    public RemoteAssetThumbnail_Selector serverIdGt(long value) {
        return where(schema.serverId, ">", value);
    }

    public RemoteAssetThumbnail_Selector serverIdGe(long value) {
        return where(schema.serverId, ">=", value);
    }

    public RemoteAssetThumbnail_Selector serverIdBetween(long min, long max) {
        // SQL BETWEEN includes both ends, so serverIdBetween(3, 5) matches 3, 4 and 5; if min is
        // greater than max no row matches.
        return whereBetween(schema.serverId, min, max);
    }



    /**
     * String comparisons on remoteAssetId use the same where helper; Lt, Le, Gt and Ge below
     * compare text by the database's collation, not numerically, so "10" sorts before "9".
     */
    public RemoteAssetThumbnail_Selector remoteAssetIdEq(@NonNull String value) {
        return where(schema.remoteAssetId, "=", value);
    }

    public RemoteAssetThumbnail_Selector remoteAssetIdNotEq(@NonNull String value) {
        return where(schema.remoteAssetId, "<>", value);
    }

    public RemoteAssetThumbnail_Selector remoteAssetIdIn(@NonNull Collection<String> values) {
        return in(false, schema.remoteAssetId, values);
    }

    public RemoteAssetThumbnail_Selector remoteAssetIdNotIn(@NonNull Collection<String> values) {
        return in(true, schema.remoteAssetId, values);
    }

    public final RemoteAssetThumbnail_Selector remoteAssetIdIn(@NonNull String... values) {
        List<String> list = Arrays.asList(values);
        return remoteAssetIdIn(list);
    }

    public final RemoteAssetThumbnail_Selector remoteAssetIdNotIn(@NonNull String... values) {
        List<String> list = Arrays.asList(values);
        return remoteAssetIdNotIn(list);
    }

    public RemoteAssetThumbnail_Selector remoteAssetIdLt(@NonNull String value) {
        return where(schema.remoteAssetId, "<", value);
    }

    public RemoteAssetThumbnail_Selector remoteAssetIdLe(@NonNull String value) {
        return where(schema.remoteAssetId, "<=", value);
    }

    public RemoteAssetThumbnail_Selector remoteAssetIdGt(@NonNull String value) {
        return where(schema.remoteAssetId, ">", value);
    }

    public RemoteAssetThumbnail_Selector remoteAssetIdGe(@NonNull String value) {
        return where(schema.remoteAssetId, ">=", value);
    }


    /**
     * pageIndex conditions take int values and otherwise mirror the serverId set.
     */
    public RemoteAssetThumbnail_Selector pageIndexEq(int value) {
        return where(schema.pageIndex, "=", value);
    }

    public RemoteAssetThumbnail_Selector pageIndexNotEq(int value) {
        return where(schema.pageIndex, "<>", value);
    }

    public RemoteAssetThumbnail_Selector pageIndexIn(@NonNull Collection<Integer> values) {
        return in(false, schema.pageIndex, values);
    }

    public RemoteAssetThumbnail_Selector pageIndexNotIn(@NonNull Collection<Integer> values) {
        return in(true, schema.pageIndex, values);
    }

    public final RemoteAssetThumbnail_Selector pageIndexIn(@NonNull Integer... values) {
        List<Integer> list = Arrays.asList(values);
        return pageIndexIn(list);
    }

    public final RemoteAssetThumbnail_Selector pageIndexNotIn(@NonNull Integer... values) {
        List<Integer> list = Arrays.asList(values);
        return pageIndexNotIn(list);
    }

    public RemoteAssetThumbnail_Selector pageIndexLt(int value) {
        return where(schema.pageIndex, "<", value);
    }

    public RemoteAssetThumbnail_Selector pageIndexLe(int value) {
        return where(schema.pageIndex, "<=", value);
    }

    public RemoteAssetThumbnail_Selector pageIndexGt(int value) {
        return where(schema.pageIndex, ">", value);
    }

    public RemoteAssetThumbnail_Selector pageIndexGe(int value) {
        return where(schema.pageIndex, ">=", value);
    }

    public RemoteAssetThumbnail_Selector pageIndexBetween(int min, int max) {
        // Inclusive range, so pageIndexBetween(0, 2) matches page indexes 0, 1 and 2.
        return whereBetween(schema.pageIndex, min, max);
    }


    public RemoteAssetThumbnail_Selector lastAccessedAtEq(@NonNull Timestamp value) {
        // The Timestamp is serialized before binding, so the comparison is against the stored
        // serialized value, not against a Timestamp object.
        return where(schema.lastAccessedAt, "=", TypeAdapters.serializeSqlTimestamp(value));
    }

    public RemoteAssetThumbnail_Selector lastAccessedAtNotEq(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, "<>", TypeAdapters.serializeSqlTimestamp(value));
    }

    public RemoteAssetThumbnail_Selector lastAccessedAtIn(@NonNull Collection<Timestamp> values) {
        // An anonymous Func1 serializes each Timestamp in the collection, so every IN entry has
        // the same stored form as the single-value comparisons.
        return in(false, schema.lastAccessedAt, values, new Func1<Timestamp, String>() {
            @Override
            public String call(Timestamp value) {
                return TypeAdapters.serializeSqlTimestamp(value);
            }
        });
    }

    public RemoteAssetThumbnail_Selector lastAccessedAtNotIn(@NonNull Collection<Timestamp> values) {
        return in(true, schema.lastAccessedAt, values, new Func1<Timestamp, String>() {
            @Override
            public String call(Timestamp value) {
                return TypeAdapters.serializeSqlTimestamp(value);
            }
        });
    }

    public final RemoteAssetThumbnail_Selector lastAccessedAtIn(@NonNull Timestamp... values) {
        // Varargs overload: the array is wrapped as a list and handed to the Collection overload,
        // which applies the serialization.
        List<Timestamp> list = Arrays.asList(values);
        return lastAccessedAtIn(list);
    }

    public final RemoteAssetThumbnail_Selector lastAccessedAtNotIn(@NonNull Timestamp... values) {
        List<Timestamp> list = Arrays.asList(values);
        return lastAccessedAtNotIn(list);
    }

    public RemoteAssetThumbnail_Selector lastAccessedAtLt(@NonNull Timestamp value) {
        // Ordering comparisons act on the serialized value, so their meaning depends on how
        // serializeSqlTimestamp orders timestamps.
        return where(schema.lastAccessedAt, "<", TypeAdapters.serializeSqlTimestamp(value));
    }

    public RemoteAssetThumbnail_Selector lastAccessedAtLe(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, "<=", TypeAdapters.serializeSqlTimestamp(value));
    }

    public RemoteAssetThumbnail_Selector lastAccessedAtGt(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, ">", TypeAdapters.serializeSqlTimestamp(value));
    }

    public RemoteAssetThumbnail_Selector lastAccessedAtGe(@NonNull Timestamp value) {
        return where(schema.lastAccessedAt, ">=", TypeAdapters.serializeSqlTimestamp(value));
    }


    /**
     * id conditions mirror the serverId set: long values, IN and NOT IN, ordering comparisons and
     * an inclusive range.
     */
    public RemoteAssetThumbnail_Selector idEq(long value) {
        return where(schema.id, "=", value);
    }

    public RemoteAssetThumbnail_Selector idNotEq(long value) {
        return where(schema.id, "<>", value);
    }

    public RemoteAssetThumbnail_Selector idIn(@NonNull Collection<Long> values) {
        return in(false, schema.id, values);
    }

    public RemoteAssetThumbnail_Selector idNotIn(@NonNull Collection<Long> values) {
        return in(true, schema.id, values);
    }

    public final RemoteAssetThumbnail_Selector idIn(@NonNull Long... values) {
        List<Long> list = Arrays.asList(values);
        return idIn(list);
    }

    public final RemoteAssetThumbnail_Selector idNotIn(@NonNull Long... values) {
        List<Long> list = Arrays.asList(values);
        return idNotIn(list);
    }

    public RemoteAssetThumbnail_Selector idLt(long value) {
        return where(schema.id, "<", value);
    }

    public RemoteAssetThumbnail_Selector idLe(long value) {
        return where(schema.id, "<=", value);
    }

    public RemoteAssetThumbnail_Selector idGt(long value) {
        return where(schema.id, ">", value);
    }

    public RemoteAssetThumbnail_Selector idGe(long value) {
        return where(schema.id, ">=", value);
    }

    public RemoteAssetThumbnail_Selector idBetween(long min, long max) {
        // Inclusive on both ends, like the other Between methods.
        return whereBetween(schema.id, min, max);
    }


    public RemoteAssetThumbnail_Selector orderByServerIdAsc() {
        // Each orderBy method passes one ascending or descending term built from the schema column
        // to the inherited orderBy.
        return orderBy(schema.serverId.orderInAscending());
    }

    public RemoteAssetThumbnail_Selector orderByServerIdDesc() {
        return orderBy(schema.serverId.orderInDescending());
    }

    public RemoteAssetThumbnail_Selector orderByRemoteAssetIdAsc() {
        return orderBy(schema.remoteAssetId.orderInAscending());
    }

    public RemoteAssetThumbnail_Selector orderByRemoteAssetIdDesc() {
        return orderBy(schema.remoteAssetId.orderInDescending());
    }

    public RemoteAssetThumbnail_Selector orderByPageIndexAsc() {
        return orderBy(schema.pageIndex.orderInAscending());
    }

    public RemoteAssetThumbnail_Selector orderByPageIndexDesc() {
        return orderBy(schema.pageIndex.orderInDescending());
    }

    public RemoteAssetThumbnail_Selector orderByLastAccessedAtAsc() {
        return orderBy(schema.lastAccessedAt.orderInAscending());
    }

    public RemoteAssetThumbnail_Selector orderByLastAccessedAtDesc() {
        return orderBy(schema.lastAccessedAt.orderInDescending());
    }

    public RemoteAssetThumbnail_Selector orderByIdAsc() {
        return orderBy(schema.id.orderInAscending());
    }

    public RemoteAssetThumbnail_Selector orderByIdDesc() {
        return orderBy(schema.id.orderInDescending());
    }

    @Nullable
    public Long minByServerId() {
        // Runs the current conditions with MIN over serverId as the only selected column.
        Cursor cursor = executeWithColumns(schema.serverId.buildCallExpr("MIN"));
        try {
            // An aggregate query without GROUP BY returns exactly one row, even when no row
            // matches, so moving to the first row is enough.
            cursor.moveToFirst();
            // When no row matches, SQL MIN gives NULL, which becomes a Java null; otherwise the
            // value is read through the column's own getFromCursor at index 0.
            return cursor.isNull(0) ? null : schema.serverId.getFromCursor(conn, cursor, 0);
        } finally {
            // Closing in finally releases the cursor even if reading the value throws.
            cursor.close();
        }
    }

    @Nullable
    public Long maxByServerId() {
        Cursor cursor = executeWithColumns(schema.serverId.buildCallExpr("MAX"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : schema.serverId.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    @Nullable
    public Long sumByServerId() {
        Cursor cursor = executeWithColumns(schema.serverId.buildCallExpr("SUM"));
        try {
            cursor.moveToFirst();
            // SUM is read directly as a long rather than through the column adapter; with no
            // matching rows SQL SUM is NULL, so this returns null, not 0.
            return cursor.isNull(0) ? null : cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    @Nullable
    public Double avgByServerId() {
        Cursor cursor = executeWithColumns(schema.serverId.buildCallExpr("AVG"));
        try {
            cursor.moveToFirst();
            // AVG is read as a double, so serverId values 1 and 2 give 1.5; with no matching rows
            // it returns null.
            return cursor.isNull(0) ? null : cursor.getDouble(0);
        } finally {
            cursor.close();
        }
    }

    @Nullable
    public Integer minByPageIndex() {
        Cursor cursor = executeWithColumns(schema.pageIndex.buildCallExpr("MIN"));
        try {
            cursor.moveToFirst();
            // Minimum page index over the matching rows, for example 1 for pages 1, 2 and 4, or
            // null if none match.
            return cursor.isNull(0) ? null : schema.pageIndex.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    @Nullable
    public Integer maxByPageIndex() {
        Cursor cursor = executeWithColumns(schema.pageIndex.buildCallExpr("MAX"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : schema.pageIndex.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    @Nullable
    public Long sumByPageIndex() {
        Cursor cursor = executeWithColumns(schema.pageIndex.buildCallExpr("SUM"));
        try {
            cursor.moveToFirst();
            // The sum of int page indexes is read as a long, so a total above the int range is not
            // cut off; pages 1, 2 and 4 give 7.
            return cursor.isNull(0) ? null : cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    @Nullable
    public Double avgByPageIndex() {
        Cursor cursor = executeWithColumns(schema.pageIndex.buildCallExpr("AVG"));
        try {
            cursor.moveToFirst();
            // Average page index as a double: pages 1, 2 and 4 give about 2.333.
            return cursor.isNull(0) ? null : cursor.getDouble(0);
        } finally {
            cursor.close();
        }
    }

    @Nullable
    public Long minByByteLength() {
        // byteLength has no filter or ordering methods here; it is read only through these four
        // aggregates, with the same NULL-on-empty handling.
        Cursor cursor = executeWithColumns(schema.byteLength.buildCallExpr("MIN"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : schema.byteLength.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    @Nullable
    public Long maxByByteLength() {
        Cursor cursor = executeWithColumns(schema.byteLength.buildCallExpr("MAX"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : schema.byteLength.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    @Nullable
    public Long sumByByteLength() {
        Cursor cursor = executeWithColumns(schema.byteLength.buildCallExpr("SUM"));
        try {
            cursor.moveToFirst();
            // Total of byteLength over the matching rows, read as a long, or null if none match.
            return cursor.isNull(0) ? null : cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    @Nullable
    public Double avgByByteLength() {
        Cursor cursor = executeWithColumns(schema.byteLength.buildCallExpr("AVG"));
        try {
            cursor.moveToFirst();
            // Mean byteLength as a double over the matching rows, or null if none match.
            return cursor.isNull(0) ? null : cursor.getDouble(0);
        } finally {
            cursor.close();
        }
    }

}
