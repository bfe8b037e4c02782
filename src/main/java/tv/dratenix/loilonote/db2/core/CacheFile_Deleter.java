/*
 * Builds the condition part of a DELETE on the CacheFile table, with one method per column and
 * comparison. Each method passes a column definition held in schema, an operator and a value to
 * the inherited where, in or whereBetween, and returns this builder type so calls chain, as in
 * keyEq(k).idLt(10). Timestamp arguments are first turned into text by
 * TypeAdapters.serializeSqlTimestamp, the same form CacheFile_Schema writes to the table, so they
 * are compared with what is actually stored. A builder is made either from a connection and a
 * schema or from a CacheFile_Relation.
 */
package tv.dratenix.loilonote.db2.core;

import android.support.annotation.NonNull;

import com.github.gfx.android.orma.Deleter;
import com.github.gfx.android.orma.OrmaConnection;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;

import rx.functions.Func1;

import tv.dratenix.loilonote.db2.TypeAdapters;

public class CacheFile_Deleter
        extends Deleter<CacheFile, CacheFile_Deleter> {

    /**
     * Every condition names its column through this schema; with the relation constructor it is
     * the relation's own schema instance.
     */
    final CacheFile_Schema schema;

    /**
     * @see CacheFile_Schema#INSTANCE
     */
    public CacheFile_Deleter(OrmaConnection conn, CacheFile_Schema schema) {
        super(conn);
        this.schema = schema;
    }

    /**
     * This is a copy constructor for {@link CacheFile_Relation#deleter()}
     */
    public CacheFile_Deleter(CacheFile_Relation relation) {
        // The schema is taken from the relation, not from INSTANCE, so the conditions use the same
        // column definitions as the relation they came from.
        super(relation);
        this.schema = relation.getSchema();
    }

    @Override
    @NonNull
    public CacheFile_Schema getSchema() {
        return schema;
    }

    /**
     * See {@link CacheFile#key}
     */
    public CacheFile_Deleter keyEq(@NonNull String key) {
        // The column declares no collation, so SQLite's default BINARY comparison applies and the
        // match is exact and case-sensitive.
        return where(schema.key, "=", key);
    }

    
    public CacheFile_Deleter keyNotEq(@NonNull String key) {
        return where(schema.key, "<>", key);
    }

    
    public CacheFile_Deleter keyIn(@NonNull Collection<String> key) {
        // The false flag gives a plain IN and keyNotIn's true gives NOT IN; the strings are used
        // as they are, with no conversion.
        return in(false, schema.key, key);
    }

    
    public CacheFile_Deleter keyNotIn(@NonNull Collection<String> key) {
        return in(true, schema.key, key);
    }

    
    public final CacheFile_Deleter keyIn(@NonNull String... key) {
        // Arrays.asList wraps the varargs array as a fixed-size list, so keyIn("a", "b") acts like
        // keyIn with a two-element list.
        return keyIn(Arrays.asList(key));
    }

    
    public final CacheFile_Deleter keyNotIn(@NonNull String... key) {
        return keyNotIn(Arrays.asList(key));
    }

    
    public CacheFile_Deleter keyLt(@NonNull String key) {
        // Text order is byte order under the default BINARY collation, so uppercase sorts first:
        // keyLt("b") matches "B" and "a" but not "c".
        return where(schema.key, "<", key);
    }

    
    public CacheFile_Deleter keyLe(@NonNull String key) {
        return where(schema.key, "<=", key);
    }

    
    public CacheFile_Deleter keyGt(@NonNull String key) {
        return where(schema.key, ">", key);
    }

    
    public CacheFile_Deleter keyGe(@NonNull String key) {
        return where(schema.key, ">=", key);
    }

    
    /**
     * See {@link CacheFile#lastAccessedAt}
     */
    public CacheFile_Deleter lastAccessedAtEq(@NonNull Timestamp lastAccessedAt) {
        // The column is TEXT, so the timestamp is serialized before comparing, and an equal
        // instant matches only if it serializes to the identical string.
        return where(schema.lastAccessedAt, "=", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    
    public CacheFile_Deleter lastAccessedAtNotEq(@NonNull Timestamp lastAccessedAt) {
        return where(schema.lastAccessedAt, "<>", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    
    /**
     * This method generates IN(...) with call to {@link tv.dratenix.loilonote.db2.TypeAdapters#serializeSqlTimestamp}
     */
    
    public CacheFile_Deleter lastAccessedAtIn(@NonNull Collection<Timestamp> lastAccessedAt) {
        // The Func1 serializes each element in turn, so every Timestamp in the collection is
        // compared in its stored text form.
        return in(false, schema.lastAccessedAt, lastAccessedAt, new Func1<Timestamp, String>() {
            @Override
            public String call(Timestamp v) {
                return TypeAdapters.serializeSqlTimestamp(v);
            }
        });
    }

    
    /**
     * This method generates IN(...) with call to {@link tv.dratenix.loilonote.db2.TypeAdapters#serializeSqlTimestamp}
     */
    
    public CacheFile_Deleter lastAccessedAtNotIn(@NonNull Collection<Timestamp> lastAccessedAt) {
        return in(true, schema.lastAccessedAt, lastAccessedAt, new Func1<Timestamp, String>() {
            @Override
            public String call(Timestamp v) {
                return TypeAdapters.serializeSqlTimestamp(v);
            }
        });
    }

    
    /**
     * This method generates IN(...) with call to {@link tv.dratenix.loilonote.db2.TypeAdapters#serializeSqlTimestamp}
     */
    
    public final CacheFile_Deleter lastAccessedAtIn(@NonNull Timestamp... lastAccessedAt) {
        return lastAccessedAtIn(Arrays.asList(lastAccessedAt));
    }

    
    /**
     * This method generates IN(...) with call to {@link tv.dratenix.loilonote.db2.TypeAdapters#serializeSqlTimestamp}
     */
    
    public final CacheFile_Deleter lastAccessedAtNotIn(@NonNull Timestamp... lastAccessedAt)  {
        return lastAccessedAtNotIn(Arrays.asList(lastAccessedAt));
    }

    
    public CacheFile_Deleter lastAccessedAtLt(@NonNull Timestamp lastAccessedAt) {
        // This is a text comparison of serialized values, so it follows time order only as far as
        // the serialized strings sort the same way.
        return where(schema.lastAccessedAt, "<", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    
    public CacheFile_Deleter lastAccessedAtLe(@NonNull Timestamp lastAccessedAt) {
        return where(schema.lastAccessedAt, "<=", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    
    public CacheFile_Deleter lastAccessedAtGt(@NonNull Timestamp lastAccessedAt) {
        return where(schema.lastAccessedAt, ">", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    
    public CacheFile_Deleter lastAccessedAtGe(@NonNull Timestamp lastAccessedAt) {
        return where(schema.lastAccessedAt, ">=", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    
    /**
     * See {@link CacheFile#id}
     */
    public CacheFile_Deleter idEq(long id) {
        // id is the INTEGER primary key, so these comparisons are numeric: 9 is less than 10,
        // unlike on a text column.
        return where(schema.id, "=", id);
    }

    
    public CacheFile_Deleter idNotEq(long id) {
        return where(schema.id, "<>", id);
    }

    
    public CacheFile_Deleter idIn(@NonNull Collection<Long> id) {
        return in(false, schema.id, id);
    }

    
    public CacheFile_Deleter idNotIn(@NonNull Collection<Long> id) {
        return in(true, schema.id, id);
    }

    
    /**
     * Boxed Long varargs let Arrays.asList produce the List<Long> that idIn(Collection) takes.
     */
    public final CacheFile_Deleter idIn(@NonNull Long... id) {
        return idIn(Arrays.asList(id));
    }

    
    public final CacheFile_Deleter idNotIn(@NonNull Long... id) {
        return idNotIn(Arrays.asList(id));
    }

    
    public CacheFile_Deleter idLt(long id) {
        return where(schema.id, "<", id);
    }

    
    public CacheFile_Deleter idLe(long id) {
        return where(schema.id, "<=", id);
    }

    
    public CacheFile_Deleter idGt(long id) {
        return where(schema.id, ">", id);
    }

    
    public CacheFile_Deleter idGe(long id) {
        return where(schema.id, ">=", id);
    }

    
    public CacheFile_Deleter idBetween(long x, long y) {
        // x and y go to whereBetween in this order and are neither swapped nor checked here.
        return whereBetween(schema.id, x, y);
    }

    
}
