/*
 * Builds an update of Document rows: the setter methods record the new column values to write, and
 * the filter methods choose which rows receive them. Setters store values in the inherited
 * contents under backticked column names, while filters add conditions through the schema's column
 * objects, in the same way the matching selector does. Timestamp values go through
 * TypeAdapters.serializeSqlTimestamp on both the setter side and the filter side, so a timestamp
 * written here can be matched later by equality. Each method returns the updater so setters and
 * filters can be chained before the update runs.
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

public class Document_Updater extends Updater<Document, Document_Updater>
{
    /**
     * Assigned in both constructors; the filter methods take their column objects from here, while
     * the setters use literal column names instead.
     */
    final Document_Schema schema;


    public Document_Updater(OrmaConnection conn, Document_Schema schema)
    {
        super(conn);
        this.schema = schema;
    }

    /**
     * Takes the schema from the relation, so filters added here refer to the relation's column
     * definitions.
     */
    public Document_Updater(Document_Relation relation)
    {
        super(relation);
        this.schema = relation.getSchema();
    }
    

    @NonNull
    @Override
    public Document_Schema getSchema()
    {
        return schema;
    }
    

    /**
     * Puts the value under the quoted column name "`serverId`" in the inherited contents and
     * returns this. The key has to match the table's column name exactly, because it is used as
     * written rather than taken from the schema.
     */
    public Document_Updater serverId(long serverId)
    {
        contents.put("`serverId`", serverId);
        return this;
    }
    
    public Document_Updater remoteId(long remoteId)
    {
        contents.put("`remoteId`", remoteId);
        return this;
    }
    
    /**
     * The string is stored as given; the NonNull annotation marks null as outside the contract.
     */
    public Document_Updater fileExtension(@NonNull String fileExtension)
    {
        contents.put("`fileExtension`", fileExtension);
        return this;
    }
    
    public Document_Updater byteLength(long byteLength)
    {
        contents.put("`byteLength`", byteLength);
        return this;
    }
    
    /**
     * Stored in serialized form, so the value matches what the selector's timestamp filters
     * compare against.
     */
    public Document_Updater createdAt(@NonNull Timestamp createdAt)
    {
        contents.put("`createdAt`", TypeAdapters.serializeSqlTimestamp(createdAt));
        return this;
    }
    
    /**
     * Uses the same serializer as the lastAccessedAt filters below, so an updater can filter on
     * the old timestamp and write a new one in a single chain.
     */
    public Document_Updater lastAccessedAt(@NonNull Timestamp lastAccessedAt)
    {
        contents.put("`lastAccessedAt`", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
        return this;
    }
    

    /**
     * The filters decide which rows the new contents are written to; like the selector, each binds
     * the value with an SQL operator and returns this updater.
     */
    public Document_Updater serverIdEq(long value)
    {
        return where(schema.serverId, "=", value);
    }

    public Document_Updater serverIdNotEq(long value)
    {
        return where(schema.serverId, "<>", value);
    }
    /**
     * false gives IN and true gives NOT IN over the same list of serverIds.
     */
    public Document_Updater serverIdIn(@NonNull Collection<Long> values)
    {
        return in(false, schema.serverId, values);
    }

    public Document_Updater serverIdNotIn(@NonNull Collection<Long> values)
    {
        return in(true, schema.serverId, values);
    }

    /**
     * The varargs form wraps the array with Arrays.asList and delegates to the collection
     * overload.
     */
    public final Document_Updater serverIdIn(@NonNull Long... values)
    {
        return serverIdIn(Arrays.asList(values));
    }

    public final Document_Updater serverIdNotIn(@NonNull Long... values)
    {
        return serverIdNotIn(Arrays.asList(values));
    }

    public Document_Updater serverIdLt(long value)
    {
        return where(schema.serverId, "<", value);
    }

    public Document_Updater serverIdLe(long value)
    {
        return where(schema.serverId, "<=", value);
    }

    public Document_Updater serverIdGt(long value)
    {
        return where(schema.serverId, ">", value);
    }

    public Document_Updater serverIdGe(long value)
    {
        return where(schema.serverId, ">=", value);
    }

    public Document_Updater serverIdBetween(long lower, long upper)
    {
        return whereBetween(schema.serverId, lower, upper);
    }

    public Document_Updater remoteIdEq(long value)
    {
        return where(schema.remoteId, "=", value);
    }

    public Document_Updater remoteIdNotEq(long value)
    {
        return where(schema.remoteId, "<>", value);
    }
    public Document_Updater remoteIdIn(@NonNull Collection<Long> values)
    {
        return in(false, schema.remoteId, values);
    }

    public Document_Updater remoteIdNotIn(@NonNull Collection<Long> values)
    {
        return in(true, schema.remoteId, values);
    }

    public final Document_Updater remoteIdIn(@NonNull Long... values)
    {
        return remoteIdIn(Arrays.asList(values));
    }

    public final Document_Updater remoteIdNotIn(@NonNull Long... values)
    {
        return remoteIdNotIn(Arrays.asList(values));
    }

    public Document_Updater remoteIdLt(long value)
    {
        return where(schema.remoteId, "<", value);
    }

    public Document_Updater remoteIdLe(long value)
    {
        return where(schema.remoteId, "<=", value);
    }

    public Document_Updater remoteIdGt(long value)
    {
        return where(schema.remoteId, ">", value);
    }

    public Document_Updater remoteIdGe(long value)
    {
        return where(schema.remoteId, ">=", value);
    }

    public Document_Updater remoteIdBetween(long lower, long upper)
    {
        return whereBetween(schema.remoteId, lower, upper);
    }

    /**
     * The Timestamp is serialized before binding, so it matches rows whose stored value came from
     * the same serializer.
     */
    public Document_Updater lastAccessedAtEq(@NonNull Timestamp value)
    {
        return where(schema.lastAccessedAt, "=", TypeAdapters.serializeSqlTimestamp(value));
    }

    public Document_Updater lastAccessedAtNotEq(@NonNull Timestamp value)
    {
        return where(schema.lastAccessedAt, "<>", TypeAdapters.serializeSqlTimestamp(value));
    }
    /**
     * Each Timestamp in the collection is serialized by the Func1, so IN compares serialized
     * strings.
     */
    public Document_Updater lastAccessedAtIn(@NonNull Collection<Timestamp> values)
    {
        return in(false, schema.lastAccessedAt, values, new Func1<Timestamp, String>() {
            @Override
            public String call(Timestamp v) {
                return TypeAdapters.serializeSqlTimestamp(v);
            }
        });
    }

    public Document_Updater lastAccessedAtNotIn(@NonNull Collection<Timestamp> values)
    {
        return in(true, schema.lastAccessedAt, values, new Func1<Timestamp, String>() {
            @Override
            public String call(Timestamp v) {
                return TypeAdapters.serializeSqlTimestamp(v);
            }
        });
    }

    public final Document_Updater lastAccessedAtIn(@NonNull Timestamp... values)
    {
        return lastAccessedAtIn(Arrays.asList(values));
    }

    public final Document_Updater lastAccessedAtNotIn(@NonNull Timestamp... values)
    {
        return lastAccessedAtNotIn(Arrays.asList(values));
    }

    /**
     * Ordered comparisons act on the serialized strings, as in the selector.
     */
    public Document_Updater lastAccessedAtLt(@NonNull Timestamp value)
    {
        return where(schema.lastAccessedAt, "<", TypeAdapters.serializeSqlTimestamp(value));
    }

    public Document_Updater lastAccessedAtLe(@NonNull Timestamp value)
    {
        return where(schema.lastAccessedAt, "<=", TypeAdapters.serializeSqlTimestamp(value));
    }

    public Document_Updater lastAccessedAtGt(@NonNull Timestamp value)
    {
        return where(schema.lastAccessedAt, ">", TypeAdapters.serializeSqlTimestamp(value));
    }

    public Document_Updater lastAccessedAtGe(@NonNull Timestamp value)
    {
        return where(schema.lastAccessedAt, ">=", TypeAdapters.serializeSqlTimestamp(value));
    }

    public Document_Updater idEq(long value)
    {
        return where(schema.id, "=", value);
    }

    public Document_Updater idNotEq(long value)
    {
        return where(schema.id, "<>", value);
    }
    public Document_Updater idIn(@NonNull Collection<Long> values)
    {
        return in(false, schema.id, values);
    }

    public Document_Updater idNotIn(@NonNull Collection<Long> values)
    {
        return in(true, schema.id, values);
    }

    public final Document_Updater idIn(@NonNull Long... values)
    {
        return idIn(Arrays.asList(values));
    }

    public final Document_Updater idNotIn(@NonNull Long... values)
    {
        return idNotIn(Arrays.asList(values));
    }

    public Document_Updater idLt(long value)
    {
        return where(schema.id, "<", value);
    }

    public Document_Updater idLe(long value)
    {
        return where(schema.id, "<=", value);
    }

    public Document_Updater idGt(long value)
    {
        return where(schema.id, ">", value);
    }

    public Document_Updater idGe(long value)
    {
        return where(schema.id, ">=", value);
    }

    /**
     * Passes lower and then upper to whereBetween for the id column, as the other Between filters
     * do.
     */
    public Document_Updater idBetween(long lower, long upper)
    {
        return whereBetween(schema.id, lower, upper);
    }

}
