/*
 * Builds filtered, ordered and aggregate read queries over Document rows by adding conditions to
 * an inherited Orma Selector. Each filter method turns a Java value into a bound column condition
 * through the column objects held in the schema field, then returns the selector so calls can be
 * chained before the query runs. Timestamp values pass through TypeAdapters.serializeSqlTimestamp
 * first, so comparisons are made against the same serialized form the updater writes. The
 * aggregate methods run one SQL aggregate over the rows the current conditions match and map a
 * NULL result to a Java null.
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

import rx.functions.Func1;

import tv.dratenix.loilonote.db2.TypeAdapters;

public class Document_Selector extends Selector<Document, Document_Selector>
{
    /**
     * Set once in every constructor; every filter, ordering and aggregate below reads its column
     * objects from here, so it must describe the same table as the connection's Document rows.
     */
    final Document_Schema schema;


    public Document_Selector(OrmaConnection conn, Document_Schema schema)
    {
        super(conn);
        this.schema = schema;
    }

    /**
     * Reads the schema through getSchema, so the copy uses the same column definitions as the
     * source selector.
     */
    public Document_Selector(Document_Selector another)
    {
        super(another);
        this.schema = another.getSchema();
    }
    
    /**
     * Takes the schema from the relation, so conditions added here use the relation's column
     * objects.
     */
    public Document_Selector(Document_Relation relation)
    {
        super(relation);
        this.schema = relation.getSchema();
    }

    @Override
    public Document_Selector clone()
    {
        // Goes through the copy constructor, so the returned selector carries this selector's
        // schema and whatever the parent copy constructor carries over.
        return new Document_Selector(this);
    }

    @NonNull
    @Override
    public Document_Schema getSchema()
    {
        return schema;
    }
    

    /**
     * Binds the long as a parameter of an SQL "=" test on serverId and returns the selector for
     * chaining; the other comparison methods differ only in the operator string they pass.
     */
    public Document_Selector serverIdEq(long value)
    {
        return where(schema.serverId, "=", value);
    }

    public Document_Selector serverIdNotEq(long value)
    {
        return where(schema.serverId, "<>", value);
    }
    /**
     * The leading boolean picks the negated form: false builds an IN test and true builds NOT IN
     * over the same list, as the NotIn variant below shows.
     */
    public Document_Selector serverIdIn(@NonNull Collection<Long> values)
    {
        return in(false, schema.serverId, values);
    }

    public Document_Selector serverIdNotIn(@NonNull Collection<Long> values)
    {
        return in(true, schema.serverId, values);
    }

    /**
     * Wraps the varargs array in a list and delegates, so serverIdIn(1L, 2L) builds the same
     * condition as serverIdIn(Arrays.asList(1L, 2L)).
     */
    public final Document_Selector serverIdIn(@NonNull Long... values)
    {
        return serverIdIn(Arrays.asList(values));
    }

    public final Document_Selector serverIdNotIn(@NonNull Long... values)
    {
        return serverIdNotIn(Arrays.asList(values));
    }

    public Document_Selector serverIdLt(long value)
    {
        return where(schema.serverId, "<", value);
    }

    public Document_Selector serverIdLe(long value)
    {
        return where(schema.serverId, "<=", value);
    }

    public Document_Selector serverIdGt(long value)
    {
        return where(schema.serverId, ">", value);
    }

    public Document_Selector serverIdGe(long value)
    {
        return where(schema.serverId, ">=", value);
    }

    /**
     * Hands both bounds to whereBetween in the order given, lower first and upper second.
     */
    public Document_Selector serverIdBetween(long lower, long upper)
    {
        return whereBetween(schema.serverId, lower, upper);
    }

    public Document_Selector remoteIdEq(long value)
    {
        return where(schema.remoteId, "=", value);
    }

    public Document_Selector remoteIdNotEq(long value)
    {
        return where(schema.remoteId, "<>", value);
    }
    public Document_Selector remoteIdIn(@NonNull Collection<Long> values)
    {
        return in(false, schema.remoteId, values);
    }

    public Document_Selector remoteIdNotIn(@NonNull Collection<Long> values)
    {
        return in(true, schema.remoteId, values);
    }

    public final Document_Selector remoteIdIn(@NonNull Long... values)
    {
        return remoteIdIn(Arrays.asList(values));
    }

    public final Document_Selector remoteIdNotIn(@NonNull Long... values)
    {
        return remoteIdNotIn(Arrays.asList(values));
    }

    public Document_Selector remoteIdLt(long value)
    {
        return where(schema.remoteId, "<", value);
    }

    public Document_Selector remoteIdLe(long value)
    {
        return where(schema.remoteId, "<=", value);
    }

    public Document_Selector remoteIdGt(long value)
    {
        return where(schema.remoteId, ">", value);
    }

    public Document_Selector remoteIdGe(long value)
    {
        return where(schema.remoteId, ">=", value);
    }

    public Document_Selector remoteIdBetween(long lower, long upper)
    {
        return whereBetween(schema.remoteId, lower, upper);
    }

    /**
     * The Timestamp is serialized before it is bound, so the column is matched against the stored
     * serialized value rather than a Java object; a value written by
     * Document_Updater.lastAccessedAt uses the same serializer and therefore compares equal.
     */
    public Document_Selector lastAccessedAtEq(@NonNull Timestamp value)
    {
        return where(schema.lastAccessedAt, "=", TypeAdapters.serializeSqlTimestamp(value));
    }

    public Document_Selector lastAccessedAtNotEq(@NonNull Timestamp value)
    {
        return where(schema.lastAccessedAt, "<>", TypeAdapters.serializeSqlTimestamp(value));
    }
    /**
     * The Func1 turns each Timestamp in the collection into its serialized string, so every list
     * entry is compared in the same form as the single-value filters use.
     */
    public Document_Selector lastAccessedAtIn(@NonNull Collection<Timestamp> values)
    {
        return in(false, schema.lastAccessedAt, values, new Func1<Timestamp, String>() {
            @Override
            public String call(Timestamp v) {
                return TypeAdapters.serializeSqlTimestamp(v);
            }
        });
    }

    public Document_Selector lastAccessedAtNotIn(@NonNull Collection<Timestamp> values)
    {
        return in(true, schema.lastAccessedAt, values, new Func1<Timestamp, String>() {
            @Override
            public String call(Timestamp v) {
                return TypeAdapters.serializeSqlTimestamp(v);
            }
        });
    }

    public final Document_Selector lastAccessedAtIn(@NonNull Timestamp... values)
    {
        return lastAccessedAtIn(Arrays.asList(values));
    }

    public final Document_Selector lastAccessedAtNotIn(@NonNull Timestamp... values)
    {
        return lastAccessedAtNotIn(Arrays.asList(values));
    }

    /**
     * Less-than and greater-than on this column order values by their serialized form, not by the
     * Timestamp objects themselves.
     */
    public Document_Selector lastAccessedAtLt(@NonNull Timestamp value)
    {
        return where(schema.lastAccessedAt, "<", TypeAdapters.serializeSqlTimestamp(value));
    }

    public Document_Selector lastAccessedAtLe(@NonNull Timestamp value)
    {
        return where(schema.lastAccessedAt, "<=", TypeAdapters.serializeSqlTimestamp(value));
    }

    public Document_Selector lastAccessedAtGt(@NonNull Timestamp value)
    {
        return where(schema.lastAccessedAt, ">", TypeAdapters.serializeSqlTimestamp(value));
    }

    public Document_Selector lastAccessedAtGe(@NonNull Timestamp value)
    {
        return where(schema.lastAccessedAt, ">=", TypeAdapters.serializeSqlTimestamp(value));
    }

    public Document_Selector idEq(long value)
    {
        return where(schema.id, "=", value);
    }

    public Document_Selector idNotEq(long value)
    {
        return where(schema.id, "<>", value);
    }
    public Document_Selector idIn(@NonNull Collection<Long> values)
    {
        return in(false, schema.id, values);
    }

    public Document_Selector idNotIn(@NonNull Collection<Long> values)
    {
        return in(true, schema.id, values);
    }

    public final Document_Selector idIn(@NonNull Long... values)
    {
        return idIn(Arrays.asList(values));
    }

    public final Document_Selector idNotIn(@NonNull Long... values)
    {
        return idNotIn(Arrays.asList(values));
    }

    public Document_Selector idLt(long value)
    {
        return where(schema.id, "<", value);
    }

    public Document_Selector idLe(long value)
    {
        return where(schema.id, "<=", value);
    }

    public Document_Selector idGt(long value)
    {
        return where(schema.id, ">", value);
    }

    public Document_Selector idGe(long value)
    {
        return where(schema.id, ">=", value);
    }

    /**
     * Same pattern as the other Between filters, applied to the id column.
     */
    public Document_Selector idBetween(long lower, long upper)
    {
        return whereBetween(schema.id, lower, upper);
    }

    
    /**
     * Each ordering method passes the column's ascending or descending term to orderBy and returns
     * the selector for chaining.
     */
    public Document_Selector orderByServerIdAsc()
    {
        return orderBy(schema.serverId.orderInAscending());
    }

    public Document_Selector orderByServerIdDesc()
    {
        return orderBy(schema.serverId.orderInDescending());
    }
    
    public Document_Selector orderByRemoteIdAsc()
    {
        return orderBy(schema.remoteId.orderInAscending());
    }

    public Document_Selector orderByRemoteIdDesc()
    {
        return orderBy(schema.remoteId.orderInDescending());
    }
    
    public Document_Selector orderByLastAccessedAtAsc()
    {
        return orderBy(schema.lastAccessedAt.orderInAscending());
    }

    public Document_Selector orderByLastAccessedAtDesc()
    {
        return orderBy(schema.lastAccessedAt.orderInDescending());
    }
    
    public Document_Selector orderByIdAsc()
    {
        return orderBy(schema.id.orderInAscending());
    }

    public Document_Selector orderByIdDesc()
    {
        return orderBy(schema.id.orderInDescending());
    }
    
    /**
     * Runs MIN over serverId for the rows the current conditions match. An SQL aggregate over zero
     * rows yields NULL, so an empty match returns null instead of 0. getFromCursor reads the value
     * through the column's own reader. The finally block closes the cursor even if reading throws.
     */
    @Nullable
    public Long minByServerId()
    {
        Cursor cursor = executeWithColumns(schema.serverId.buildCallExpr("MIN"));
        try {
            // The return value of moveToFirst is ignored; the code relies on the aggregate query
            // producing a row.
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : schema.serverId.getFromCursor(conn, cursor, 0);
        }
        finally {
            cursor.close();
        }
    }

    @Nullable
    public Long maxByServerId()
    {
        Cursor cursor = executeWithColumns(schema.serverId.buildCallExpr("MAX"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : schema.serverId.getFromCursor(conn, cursor, 0);
        }
        finally {
            cursor.close();
        }
    }

    /**
     * SUM is read with getLong directly rather than through the column reader. For example,
     * serverIds 3 and 4 give 7, and no matching rows give NULL, which becomes null.
     */
    @Nullable
    public Long sumByServerId()
    {
        Cursor cursor = executeWithColumns(schema.serverId.buildCallExpr("SUM"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : Long.valueOf(cursor.getLong(0));
        }
        finally {
            cursor.close();
        }
    }

    /**
     * AVG is read as a double because the mean of whole numbers can be fractional; serverIds 1 and
     * 2 give 1.5.
     */
    @Nullable
    public Double avgByServerId()
    {
        Cursor cursor = executeWithColumns(schema.serverId.buildCallExpr("AVG"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : Double.valueOf(cursor.getDouble(0));
        }
        finally {
            cursor.close();
        }
    }
    
    /**
     * The four remoteId aggregates mirror the serverId ones: MIN and MAX go through the column
     * reader, while SUM and AVG go through getLong and getDouble.
     */
    @Nullable
    public Long minByRemoteId()
    {
        Cursor cursor = executeWithColumns(schema.remoteId.buildCallExpr("MIN"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : schema.remoteId.getFromCursor(conn, cursor, 0);
        }
        finally {
            cursor.close();
        }
    }

    @Nullable
    public Long maxByRemoteId()
    {
        Cursor cursor = executeWithColumns(schema.remoteId.buildCallExpr("MAX"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : schema.remoteId.getFromCursor(conn, cursor, 0);
        }
        finally {
            cursor.close();
        }
    }

    @Nullable
    public Long sumByRemoteId()
    {
        Cursor cursor = executeWithColumns(schema.remoteId.buildCallExpr("SUM"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : Long.valueOf(cursor.getLong(0));
        }
        finally {
            cursor.close();
        }
    }

    @Nullable
    public Double avgByRemoteId()
    {
        Cursor cursor = executeWithColumns(schema.remoteId.buildCallExpr("AVG"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : Double.valueOf(cursor.getDouble(0));
        }
        finally {
            cursor.close();
        }
    }
    
    /**
     * byteLength has aggregates here but no filter or ordering methods, so the rows counted are
     * chosen only by conditions on the other columns.
     */
    @Nullable
    public Long minByByteLength()
    {
        Cursor cursor = executeWithColumns(schema.byteLength.buildCallExpr("MIN"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : schema.byteLength.getFromCursor(conn, cursor, 0);
        }
        finally {
            cursor.close();
        }
    }

    @Nullable
    public Long maxByByteLength()
    {
        Cursor cursor = executeWithColumns(schema.byteLength.buildCallExpr("MAX"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : schema.byteLength.getFromCursor(conn, cursor, 0);
        }
        finally {
            cursor.close();
        }
    }

    @Nullable
    public Long sumByByteLength()
    {
        // Summing many large byte lengths can exceed the range of a long; SQLite's SUM over
        // integers reports an overflow as an error rather than wrapping.
        Cursor cursor = executeWithColumns(schema.byteLength.buildCallExpr("SUM"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : Long.valueOf(cursor.getLong(0));
        }
        finally {
            cursor.close();
        }
    }

    @Nullable
    public Double avgByByteLength()
    {
        // For byte lengths 100 and 301, AVG returns 200.5, which is kept as a Double rather than
        // truncated.
        Cursor cursor = executeWithColumns(schema.byteLength.buildCallExpr("AVG"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : Double.valueOf(cursor.getDouble(0));
        }
        finally {
            cursor.close();
        }
    }
    
}
