/*
 * Builds query conditions and orderings for the DocumentThumbnail table on top of Orma's Relation
 * base class. The relation keeps a schema whose column objects (serverId, remoteId, pageIndex,
 * lastAccessedAt, id) are passed to the inherited where, in and whereBetween together with an
 * operator string and a value, or to orderBy. Callers chain these methods and then ask for a
 * selector, updater or deleter, each of which is constructed with this relation as its argument.
 * Timestamp arguments go through TypeAdapters.serializeSqlTimestamp before they reach the query,
 * while numeric arguments are passed unchanged.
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

/**
 * An relation that responsible for "DocumentThumbnail" table.
 *
 * @see tv.dratenix.loilonote.db2.core.DocumentThumbnail
 * @see tv.dratenix.loilonote.db2.core.DocumentThumbnail_Schema
 */
@SuppressWarnings("all")
public class DocumentThumbnail_Relation extends Relation<DocumentThumbnail, DocumentThumbnail_Relation> {

    /**
     * Column definitions used by every filter and order method below; all column references in
     * this class come from this one object, so it must be non-null before any of them runs.
     */
    final DocumentThumbnail_Schema schema;

    /**
     * Creates a new relation with initializing {@link tv.dratenix.loilonote.db2.core.DocumentThumbnail_Schema}.
     *
     * @param conn the OrmaConnection
     * @param schema the schema that defines "DocumentThumbnail" table
     */
    public DocumentThumbnail_Relation(OrmaConnection conn, DocumentThumbnail_Schema schema) {
        // The connection goes to the base class; this class itself keeps only the schema.
        super(conn);
        this.schema = schema;
    }

    /**
     * Create a new relation based on another relation.
     *
     * @param other the base relation
     */
    public DocumentThumbnail_Relation(DocumentThumbnail_Relation other) {
        super(other);
        // Takes the schema through getSchema rather than the field, so the copy shares the very
        // same schema object as the source relation.
        schema = other.getSchema();
    }

    /**
     * Shallow-copies this relation.
     *
     * @return cloned relation
     */
    @Override
    public DocumentThumbnail_Relation clone() {
        // Delegates to the copy constructor, so the clone has the same schema reference as the
        // original and receives whatever the base copy constructor copies from it.
        return new DocumentThumbnail_Relation(this);
    }

    @Override
    @NonNull
    public DocumentThumbnail_Schema getSchema() {
        return schema;
    }

    @NonNull
    @CheckResult
    public DocumentThumbnail reload(@NonNull DocumentThumbnail model) {
        // Builds a fresh selector that matches only the model's id and reads one row from it, so
        // the caller gets a new object loaded from the database while the argument itself is left
        // untouched.
        return selector().idEq(model.getId()).value();  
    }

    @Override
    @NonNull
    public DocumentThumbnail_Selector selector() {
        // Passing this relation to the constructor is what lets the selector work against the same
        // table and schema.
        return new DocumentThumbnail_Selector(this);
    }

    @Override
    @NonNull
    public DocumentThumbnail_Updater updater() {
        // Constructed from this relation in the same way as the selector, so updates are tied to
        // the same table.
        return new DocumentThumbnail_Updater(this);
    }

    @Override
    @NonNull
    public DocumentThumbnail_Deleter deleter() {
        // Constructed from this relation in the same way as the selector, so deletions are tied to
        // the same table.
        return new DocumentThumbnail_Deleter(this);
    }

    public DocumentThumbnail_Relation serverIdEq(long value) {
        // Each comparison method passes the column, the SQL operator text and the raw value to
        // where; for example, serverIdEq(7) adds the condition serverId = 7 with 7 passed as a
        // long.
        return where(schema.serverId, "=", value);    
    }

    public DocumentThumbnail_Relation serverIdNotEq(long value) {
        return where(schema.serverId, "<>", value);    
    }

    public DocumentThumbnail_Relation serverIdIn(@NonNull Collection<java.lang.Long> in) {
        // The boolean chooses between IN and NOT IN; false here means the row's serverId must
        // equal one of the collection's values.
        return in(false, schema.serverId, in);    
    }

    public DocumentThumbnail_Relation serverIdNotIn(@NonNull Collection<java.lang.Long> notIn) {
        return in(true, schema.serverId, notIn);    
    }

    public final DocumentThumbnail_Relation serverIdIn(@NonNull java.lang.Long... in) {
        // Arrays.asList wraps the varargs array in a fixed-size list view without copying it, then
        // reuses the Collection overload.
        return serverIdIn(Arrays.asList(in));
    }

    public final DocumentThumbnail_Relation serverIdNotIn(@NonNull java.lang.Long... notIn) {
        return serverIdNotIn(Arrays.asList(notIn));
    }

    public DocumentThumbnail_Relation serverIdLt(long value) {
        return where(schema.serverId, "<", value);    
    }

    public DocumentThumbnail_Relation serverIdLe(long value) {
        return where(schema.serverId, "<=", value);    
    }

    public DocumentThumbnail_Relation serverIdGt(long value) {
        return where(schema.serverId, ">", value);    
    }

    public DocumentThumbnail_Relation serverIdGe(long value) {
        return where(schema.serverId, ">=", value);    
    }

    public DocumentThumbnail_Relation serverIdBetween(long begin, long end) {
        // Both bounds go to whereBetween in the order they are given; for example,
        // serverIdBetween(10, 20) passes begin 10 and end 20.
        return whereBetween(schema.serverId, begin, end);    
    } 

    public DocumentThumbnail_Relation remoteIdEq(long value) {
        // The remoteId methods mirror the serverId set operator for operator, differing only in
        // the column object taken from the schema.
        return where(schema.remoteId, "=", value);    
    }

    public DocumentThumbnail_Relation remoteIdNotEq(long value) {
        return where(schema.remoteId, "<>", value);    
    }

    public DocumentThumbnail_Relation remoteIdIn(@NonNull Collection<java.lang.Long> in) {
        return in(false, schema.remoteId, in);    
    }

    public DocumentThumbnail_Relation remoteIdNotIn(@NonNull Collection<java.lang.Long> notIn) {
        return in(true, schema.remoteId, notIn);    
    }

    public final DocumentThumbnail_Relation remoteIdIn(@NonNull java.lang.Long... in) {
        return remoteIdIn(Arrays.asList(in));
    }

    public final DocumentThumbnail_Relation remoteIdNotIn(@NonNull java.lang.Long... notIn) {
        return remoteIdNotIn(Arrays.asList(notIn));
    }

    public DocumentThumbnail_Relation remoteIdLt(long value) {
        return where(schema.remoteId, "<", value);    
    }

    public DocumentThumbnail_Relation remoteIdLe(long value) {
        return where(schema.remoteId, "<=", value);    
    }

    public DocumentThumbnail_Relation remoteIdGt(long value) {
        return where(schema.remoteId, ">", value);    
    }

    public DocumentThumbnail_Relation remoteIdGe(long value) {
        return where(schema.remoteId, ">=", value);    
    }

    public DocumentThumbnail_Relation remoteIdBetween(long begin, long end) {
        return whereBetween(schema.remoteId, begin, end);    
    } 

    public DocumentThumbnail_Relation pageIndexEq(int value) {
        // pageIndex takes int values rather than long, so its In and NotIn overloads accept
        // Integer collections and arrays.
        return where(schema.pageIndex, "=", value);    
    }

    public DocumentThumbnail_Relation pageIndexNotEq(int value) {
        return where(schema.pageIndex, "<>", value);    
    }

    public DocumentThumbnail_Relation pageIndexIn(@NonNull Collection<java.lang.Integer> in) {
        return in(false, schema.pageIndex, in);    
    }

    public DocumentThumbnail_Relation pageIndexNotIn(@NonNull Collection<java.lang.Integer> notIn) {
        return in(true, schema.pageIndex, notIn);    
    }

    public final DocumentThumbnail_Relation pageIndexIn(@NonNull java.lang.Integer... in) {
        return pageIndexIn(Arrays.asList(in));
    }

    public final DocumentThumbnail_Relation pageIndexNotIn(@NonNull java.lang.Integer... notIn) {
        return pageIndexNotIn(Arrays.asList(notIn));
    }

    public DocumentThumbnail_Relation pageIndexLt(int value) {
        return where(schema.pageIndex, "<", value);    
    }

    public DocumentThumbnail_Relation pageIndexLe(int value) {
        return where(schema.pageIndex, "<=", value);    
    }

    public DocumentThumbnail_Relation pageIndexGt(int value) {
        return where(schema.pageIndex, ">", value);    
    }

    public DocumentThumbnail_Relation pageIndexGe(int value) {
        return where(schema.pageIndex, ">=", value);    
    }

    public DocumentThumbnail_Relation pageIndexBetween(int begin, int end) {
        // For example, pageIndexBetween(2, 5) passes 2 as begin and 5 as end to whereBetween on
        // the pageIndex column.
        return whereBetween(schema.pageIndex, begin, end);    
    } 

    public DocumentThumbnail_Relation lastAccessedAtEq(@NonNull java.sql.Timestamp value) {
        // The timestamp is serialized before comparison, so the query compares the column against
        // whatever TypeAdapters.serializeSqlTimestamp returns rather than against the Timestamp
        // object.
        return where(schema.lastAccessedAt, "=", TypeAdapters.serializeSqlTimestamp(value));    
    }

    public DocumentThumbnail_Relation lastAccessedAtNotEq(@NonNull java.sql.Timestamp value) {
        return where(schema.lastAccessedAt, "<>", TypeAdapters.serializeSqlTimestamp(value));    
    }

    public DocumentThumbnail_Relation lastAccessedAtIn(@NonNull Collection<java.sql.Timestamp> in) {
        // This in overload also takes a Func1 that converts each Timestamp to a String, so every
        // element of the set is serialized the same way as the single-value comparisons.
        return in(false, schema.lastAccessedAt, in, new Func1<java.sql.Timestamp, String>() {
            @Override
            public String call(java.sql.Timestamp value) {
                // Applied to each element of the collection in turn.
                return TypeAdapters.serializeSqlTimestamp(value);
            }
        });    
    }

    public DocumentThumbnail_Relation lastAccessedAtNotIn(@NonNull Collection<java.sql.Timestamp> in) {
        // The same conversion as lastAccessedAtIn, but with true selecting NOT IN.
        return in(true, schema.lastAccessedAt, in, new Func1<java.sql.Timestamp, String>() {
            @Override
            public String call(java.sql.Timestamp value) {
                return TypeAdapters.serializeSqlTimestamp(value);
            }
        });    
    }

    public final DocumentThumbnail_Relation lastAccessedAtIn(@NonNull java.sql.Timestamp... in) {
        // Wraps the varargs array as a list and routes it through the converting Collection
        // overload.
        return lastAccessedAtIn(Arrays.asList(in));
    }

    public final DocumentThumbnail_Relation lastAccessedAtNotIn(@NonNull java.sql.Timestamp... notIn) {
        return lastAccessedAtNotIn(Arrays.asList(notIn));
    }

    public DocumentThumbnail_Relation lastAccessedAtLt(@NonNull java.sql.Timestamp value) {
        // Less-than and greater-than on this column compare serialized values, so the ordering
        // they follow is the ordering of the serializer's output.
        return where(schema.lastAccessedAt, "<", TypeAdapters.serializeSqlTimestamp(value));    
    }

    public DocumentThumbnail_Relation lastAccessedAtLe(@NonNull java.sql.Timestamp value) {
        return where(schema.lastAccessedAt, "<=", TypeAdapters.serializeSqlTimestamp(value));    
    }

    public DocumentThumbnail_Relation lastAccessedAtGt(@NonNull java.sql.Timestamp value) {
        return where(schema.lastAccessedAt, ">", TypeAdapters.serializeSqlTimestamp(value));    
    }

    public DocumentThumbnail_Relation lastAccessedAtGe(@NonNull java.sql.Timestamp value) {
        return where(schema.lastAccessedAt, ">=", TypeAdapters.serializeSqlTimestamp(value));    
    }

    public DocumentThumbnail_Relation idEq(long value) {
        // The id methods follow the same pattern as serverId and are the ones reload relies on
        // through idEq.
        return where(schema.id, "=", value);    
    }

    public DocumentThumbnail_Relation idNotEq(long value) {
        return where(schema.id, "<>", value);    
    }

    public DocumentThumbnail_Relation idIn(@NonNull Collection<java.lang.Long> in) {
        return in(false, schema.id, in);    
    }

    public DocumentThumbnail_Relation idNotIn(@NonNull Collection<java.lang.Long> notIn) {
        return in(true, schema.id, notIn);    
    }

    public final DocumentThumbnail_Relation idIn(@NonNull java.lang.Long... in) {
        return idIn(Arrays.asList(in));
    }

    public final DocumentThumbnail_Relation idNotIn(@NonNull java.lang.Long... notIn) {
        return idNotIn(Arrays.asList(notIn));
    }

    public DocumentThumbnail_Relation idLt(long value) {
        return where(schema.id, "<", value);    
    }

    public DocumentThumbnail_Relation idLe(long value) {
        return where(schema.id, "<=", value);    
    }

    public DocumentThumbnail_Relation idGt(long value) {
        return where(schema.id, ">", value);    
    }

    public DocumentThumbnail_Relation idGe(long value) {
        return where(schema.id, ">=", value);    
    }

    public DocumentThumbnail_Relation idBetween(long begin, long end) {
        // For example, idBetween(1, 100) passes 1 and 100 on to whereBetween on the id column.
        return whereBetween(schema.id, begin, end);    
    } 

    public DocumentThumbnail_Relation orderByServerIdAsc() {
        // Each order method hands orderBy the ascending or descending term produced by the column
        // object itself.
        return orderBy(schema.serverId.orderInAscending());
    }

    public DocumentThumbnail_Relation orderByServerIdDesc() {
        return orderBy(schema.serverId.orderInDescending());
    }

    public DocumentThumbnail_Relation orderByRemoteIdAsc() {
        return orderBy(schema.remoteId.orderInAscending());
    }

    public DocumentThumbnail_Relation orderByRemoteIdDesc() {
        return orderBy(schema.remoteId.orderInDescending());
    }

    public DocumentThumbnail_Relation orderByPageIndexAsc() {
        return orderBy(schema.pageIndex.orderInAscending());
    }

    public DocumentThumbnail_Relation orderByPageIndexDesc() {
        return orderBy(schema.pageIndex.orderInDescending());
    }

    public DocumentThumbnail_Relation orderByLastAccessedAtAsc() {
        // Orders by the stored form of lastAccessedAt, which is the value produced by the
        // timestamp serializer.
        return orderBy(schema.lastAccessedAt.orderInAscending());
    }

    public DocumentThumbnail_Relation orderByLastAccessedAtDesc() {
        return orderBy(schema.lastAccessedAt.orderInDescending());
    }

    public DocumentThumbnail_Relation orderByIdAsc() {
        return orderBy(schema.id.orderInAscending());
    }

    public DocumentThumbnail_Relation orderByIdDesc() {
        // Like the other order methods, this returns what orderBy returns, so calls can be chained
        // with the filters above.
        return orderBy(schema.id.orderInDescending());
    }

}
