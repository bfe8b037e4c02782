/*
 * Describes a reusable query over the CacheFile table that can be narrowed by column conditions
 * and sorted, then turned into a selector, updater or deleter. The condition methods feed the
 * column definitions held in schema, an operator and a value to the inherited where, in and
 * whereBetween, and return this relation type so calls chain. selector(), updater() and deleter()
 * each build a new object from this relation through that class's relation constructor, and reload
 * uses a selector to fetch a row by primary key. Timestamps are compared as the text produced by
 * TypeAdapters.serializeSqlTimestamp.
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

public class CacheFile_Relation
        extends Relation<CacheFile, CacheFile_Relation> {

    /**
     * Conditions and orderings all name their columns through this one schema instance, including
     * its table alias if it has one.
     */
    final CacheFile_Schema schema;

    /**
     * @see CacheFile_Schema#INSTANCE
     */
    public CacheFile_Relation(OrmaConnection conn, CacheFile_Schema schema) {
        super(conn);
        this.schema = schema;
    }

    /**
     * This is a copy constructor
     */
    public CacheFile_Relation(CacheFile_Relation relation) {
        // The copy keeps the other relation's schema, so its columns and alias stay the same.
        super(relation);
        this.schema = relation.getSchema();
    }


    @Override
    public CacheFile_Relation clone() {
        // Going through the copy constructor returns a CacheFile_Relation rather than the base
        // type, so the copy still has the column methods.
        return new CacheFile_Relation(this);
    }

    @Override
    @NonNull
    public CacheFile_Schema getSchema() {
        return schema;
    }


    /**
     * Reload a model object with its primary key.
     *
     * @param object a model to reload
     * @return a reloaded model object
     */
    @CheckResult
    @NonNull
    public CacheFile reload(@NonNull final CacheFile object) {
        // Only object's id is read and the passed object is not modified; the result is whatever
        // the selector returns for that primary key.
        return selector().idEq(object.getId()).value();
    }

    @Override
    @NonNull
    public CacheFile_Selector selector() {
        // A new selector is built from this relation on each call.
        return new CacheFile_Selector(this);
    }

    @Override
    @NonNull
    public CacheFile_Updater updater() {
        return new CacheFile_Updater(this);
    }

    @Override
    @NonNull
    public CacheFile_Deleter deleter() {
        // The CacheFile_Deleter relation constructor takes its schema from this relation.
        return new CacheFile_Deleter(this);
    }

    /**
     * See {@link CacheFile#key}
     */
    public CacheFile_Relation keyEq(@NonNull String key) {
        // With no declared collation the comparison is exact and case-sensitive.
        return where(schema.key, "=", key);
    }

    
    public CacheFile_Relation keyNotEq(@NonNull String key) {
        return where(schema.key, "<>", key);
    }

    
    public CacheFile_Relation keyIn(@NonNull Collection<String> key) {
        // false gives IN, and keyNotIn's true gives NOT IN; the varargs forms below wrap their
        // array with Arrays.asList and delegate here.
        return in(false, schema.key, key);
    }

    
    public CacheFile_Relation keyNotIn(@NonNull Collection<String> key) {
        return in(true, schema.key, key);
    }

    
    public final CacheFile_Relation keyIn(@NonNull String... key) {
        return keyIn(Arrays.asList(key));
    }

    
    public final CacheFile_Relation keyNotIn(@NonNull String... key) {
        return keyNotIn(Arrays.asList(key));
    }

    
    public CacheFile_Relation keyLt(@NonNull String key) {
        // Byte order applies, so uppercase letters sort before lowercase ones: "Z" is less than
        // "a".
        return where(schema.key, "<", key);
    }

    
    public CacheFile_Relation keyLe(@NonNull String key) {
        return where(schema.key, "<=", key);
    }

    
    public CacheFile_Relation keyGt(@NonNull String key) {
        return where(schema.key, ">", key);
    }

    
    public CacheFile_Relation keyGe(@NonNull String key) {
        return where(schema.key, ">=", key);
    }

    
    /**
     * See {@link CacheFile#lastAccessedAt}
     */
    public CacheFile_Relation lastAccessedAtEq(@NonNull Timestamp lastAccessedAt) {
        // Serialized first because the column is TEXT; only an identical string matches.
        return where(schema.lastAccessedAt, "=", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    
    public CacheFile_Relation lastAccessedAtNotEq(@NonNull Timestamp lastAccessedAt) {
        return where(schema.lastAccessedAt, "<>", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    
    /**
     * This method generates IN(...) with call to {@link tv.dratenix.loilonote.db2.TypeAdapters#serializeSqlTimestamp}
     */
    
    public CacheFile_Relation lastAccessedAtIn(@NonNull Collection<Timestamp> lastAccessedAt) {
        // Each element is serialized by the Func1 before it enters the IN list.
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
    
    public CacheFile_Relation lastAccessedAtNotIn(@NonNull Collection<Timestamp> lastAccessedAt) {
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
    
    public final CacheFile_Relation lastAccessedAtIn(@NonNull Timestamp... lastAccessedAt) {
        return lastAccessedAtIn(Arrays.asList(lastAccessedAt));
    }

    
    /**
     * This method generates IN(...) with call to {@link tv.dratenix.loilonote.db2.TypeAdapters#serializeSqlTimestamp}
     */
    
    public final CacheFile_Relation lastAccessedAtNotIn(@NonNull Timestamp... lastAccessedAt)  {
        return lastAccessedAtNotIn(Arrays.asList(lastAccessedAt));
    }

    
    public CacheFile_Relation lastAccessedAtLt(@NonNull Timestamp lastAccessedAt) {
        // Compares serialized text, which follows time order only as far as that text sorts
        // chronologically.
        return where(schema.lastAccessedAt, "<", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    
    public CacheFile_Relation lastAccessedAtLe(@NonNull Timestamp lastAccessedAt) {
        return where(schema.lastAccessedAt, "<=", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    
    public CacheFile_Relation lastAccessedAtGt(@NonNull Timestamp lastAccessedAt) {
        return where(schema.lastAccessedAt, ">", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    
    public CacheFile_Relation lastAccessedAtGe(@NonNull Timestamp lastAccessedAt) {
        return where(schema.lastAccessedAt, ">=", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    
    /**
     * See {@link CacheFile#id}
     */
    public CacheFile_Relation idEq(long id) {
        // id is an INTEGER column, so the comparison is numeric.
        return where(schema.id, "=", id);
    }

    
    public CacheFile_Relation idNotEq(long id) {
        return where(schema.id, "<>", id);
    }

    
    public CacheFile_Relation idIn(@NonNull Collection<Long> id) {
        return in(false, schema.id, id);
    }

    
    public CacheFile_Relation idNotIn(@NonNull Collection<Long> id) {
        return in(true, schema.id, id);
    }

    
    public final CacheFile_Relation idIn(@NonNull Long... id) {
        return idIn(Arrays.asList(id));
    }

    
    public final CacheFile_Relation idNotIn(@NonNull Long... id) {
        return idNotIn(Arrays.asList(id));
    }

    
    public CacheFile_Relation idLt(long id) {
        return where(schema.id, "<", id);
    }

    
    public CacheFile_Relation idLe(long id) {
        return where(schema.id, "<=", id);
    }

    
    public CacheFile_Relation idGt(long id) {
        return where(schema.id, ">", id);
    }

    
    public CacheFile_Relation idGe(long id) {
        return where(schema.id, ">=", id);
    }

    
    public CacheFile_Relation idBetween(long x, long y) {
        // The bounds are passed to whereBetween unchanged, x first.
        return whereBetween(schema.id, x, y);
    }

    
    /**
     * See {@link CacheFile#key}
     */
    
    public CacheFile_Relation orderByKeyAsc() {
        // Sorts the key text in byte order, uppercase before lowercase.
        return orderBy(schema.key.orderInAscending());
    }

    public CacheFile_Relation orderByKeyDesc() {
        return orderBy(schema.key.orderInDescending());
    }

    /**
     * See {@link CacheFile#lastAccessedAt}
     */
    
    public CacheFile_Relation orderByLastAccessedAtAsc() {
        // Sorts the serialized timestamp text; the column is indexed in CacheFile_Schema.
        return orderBy(schema.lastAccessedAt.orderInAscending());
    }

    public CacheFile_Relation orderByLastAccessedAtDesc() {
        return orderBy(schema.lastAccessedAt.orderInDescending());
    }

    /**
     * See {@link CacheFile#id}
     */
    
    public CacheFile_Relation orderByIdAsc() {
        // Numeric order, so id 9 comes before id 10.
        return orderBy(schema.id.orderInAscending());
    }

    public CacheFile_Relation orderByIdDesc() {
        return orderBy(schema.id.orderInDescending());
    }

}
