/*
 * Builds typed queries over the Document table on top of Orma's Relation. Each condition or
 * ordering method pairs a column from the held Document_Schema with an SQL operator and passes
 * them to the inherited where, in, whereBetween or orderBy. It returns a Document_Relation, so
 * calls can be chained. Selector, updater and deleter then wrap this relation in an object that
 * runs the query. Timestamp conditions first turn the value into text with
 * TypeAdapters.serializeSqlTimestamp, because the schema stores lastAccessedAt as TEXT in that
 * same form. Numeric conditions pass the long as it is.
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
 * Typed relation for Document rows; every column helper reaches its column through the schema
 * field, so the schema chosen at construction decides which column definitions the conditions
 * name.
 */
public class Document_Relation extends Relation<Document, Document_Relation> {
    /**
     * Column definitions used by every helper below; handed out through getSchema so the copy
     * constructor and the operation objects see the same schema.
     */
    final Document_Schema schema;

    public Document_Relation(OrmaConnection conn, Document_Schema schema) {
        super(conn);
        this.schema = schema;
    }

    /**
     * Copy constructor; the schema is taken from the source relation, so a copy filters on the
     * same column definitions.
     */
    public Document_Relation(@NonNull Document_Relation relation) {
        super(relation);
        schema = relation.getSchema();
    }

    @Override
    public Document_Relation clone() {
        // Goes through the copy constructor, so the clone keeps this relation's schema.
        return new Document_Relation(this);
    }

    /**
     * Re-reads a model by its id: builds a fresh selector from this relation, adds an id equality
     * condition, and returns the single value the selector yields.
     */
    @CheckResult
    @NonNull
    public Document reload(@NonNull Document object) {
        return selector().idEq(object.getId()).value();
    }

    /**
     * Returns a selector for the case the condition can apply to multiple rows.
     *
     * @return Document_Selector instance
     */
    @Override
    @NonNull
    public Document_Selector selector() {
        // Each call creates a new selector over this relation, so conditions added to the relation
        // before the call are what it starts from.
        return new Document_Selector(this);
    }

    /**
     * Returns an updater to update one or more rows.
     *
     * @return Document_Updater instance
     */
    @NonNull
    @Override
    public Document_Updater updater() {
        return new Document_Updater(this);
    }

    /**
     * Returns a deleter to delete one or more rows.
     *
     * @return Document_Deleter instance
     */
    @NonNull
    @Override
    public Document_Deleter deleter() {
        return new Document_Deleter(this);
    }

    @NonNull
    @Override
    public Document_Schema getSchema() {
        return schema;
    }



    /**
     * The orderBy helpers each add one ordering term built by the column definition. Chaining two
     * of them orders first by the earlier call, as in an SQL ORDER BY list.
     */
    public Document_Relation orderByServerIdAsc() {
        return orderBy(schema.serverId.orderInAscending());
    }

    public Document_Relation orderByServerIdDesc() {
        return orderBy(schema.serverId.orderInDescending());
    }

    public Document_Relation orderByRemoteIdAsc() {
        return orderBy(schema.remoteId.orderInAscending());
    }

    public Document_Relation orderByRemoteIdDesc() {
        return orderBy(schema.remoteId.orderInDescending());
    }

    public Document_Relation orderByLastAccessedAtAsc() {
        return orderBy(schema.lastAccessedAt.orderInAscending());
    }

    public Document_Relation orderByLastAccessedAtDesc() {
        return orderBy(schema.lastAccessedAt.orderInDescending());
    }

    public Document_Relation orderByIdAsc() {
        return orderBy(schema.id.orderInAscending());
    }

    public Document_Relation orderByIdDesc() {
        return orderBy(schema.id.orderInDescending());
    }


    /**
     * Equality and comparison helpers for the long columns pass the operator text straight to
     * where with the raw long; for example serverIdGe(10) asks for rows whose serverId is at least
     * 10.
     */
    public Document_Relation serverIdEq(long serverId) {
        return where(schema.serverId, "=", serverId);
    }

    public Document_Relation serverIdNotEq(long serverId) {
        return where(schema.serverId, "<>", serverId);
    }

    /**
     * The boolean passed to in picks IN (false) or NOT IN (true); the collection supplies the
     * listed values.
     */
    public Document_Relation serverIdIn(@NonNull Collection<Long> serverId) {
        return in(false, schema.serverId, serverId);
    }

    public Document_Relation serverIdNotIn(@NonNull Collection<Long> serverId) {
        return in(true, schema.serverId, serverId);
    }

    /**
     * Varargs form: Arrays.asList wraps the array as a fixed-size list and delegates to the
     * Collection overload, so serverIdIn(1L, 2L) behaves like serverIdIn(Arrays.asList(1L, 2L)).
     */
    public final Document_Relation serverIdIn(@NonNull Long... serverId) {
        return serverIdIn(Arrays.asList(serverId));
    }

    public final Document_Relation serverIdNotIn(@NonNull Long... serverId) {
        return serverIdNotIn(Arrays.asList(serverId));
    }

    public Document_Relation serverIdLt(long serverId) {
        return where(schema.serverId, "<", serverId);
    }

    public Document_Relation serverIdLe(long serverId) {
        return where(schema.serverId, "<=", serverId);
    }

    public Document_Relation serverIdGt(long serverId) {
        return where(schema.serverId, ">", serverId);
    }

    public Document_Relation serverIdGe(long serverId) {
        return where(schema.serverId, ">=", serverId);
    }

    /**
     * Range condition through whereBetween on serverId, with min as the lower bound and max as the
     * upper.
     */
    public Document_Relation serverIdBetween(long min, long max) {
        return whereBetween(schema.serverId, min, max);
    }

    public Document_Relation remoteIdEq(long remoteId) {
        return where(schema.remoteId, "=", remoteId);
    }

    public Document_Relation remoteIdNotEq(long remoteId) {
        return where(schema.remoteId, "<>", remoteId);
    }

    public Document_Relation remoteIdIn(@NonNull Collection<Long> remoteId) {
        return in(false, schema.remoteId, remoteId);
    }

    public Document_Relation remoteIdNotIn(@NonNull Collection<Long> remoteId) {
        return in(true, schema.remoteId, remoteId);
    }

    public final Document_Relation remoteIdIn(@NonNull Long... remoteId) {
        return remoteIdIn(Arrays.asList(remoteId));
    }

    public final Document_Relation remoteIdNotIn(@NonNull Long... remoteId) {
        return remoteIdNotIn(Arrays.asList(remoteId));
    }

    public Document_Relation remoteIdLt(long remoteId) {
        return where(schema.remoteId, "<", remoteId);
    }

    public Document_Relation remoteIdLe(long remoteId) {
        return where(schema.remoteId, "<=", remoteId);
    }

    public Document_Relation remoteIdGt(long remoteId) {
        return where(schema.remoteId, ">", remoteId);
    }

    public Document_Relation remoteIdGe(long remoteId) {
        return where(schema.remoteId, ">=", remoteId);
    }

    public Document_Relation remoteIdBetween(long min, long max) {
        return whereBetween(schema.remoteId, min, max);
    }

    /**
     * The timestamp is serialized before comparing, since the column holds the text form written
     * by the schema; a raw Timestamp would not be compared against that text.
     */
    public Document_Relation lastAccessedAtEq(@NonNull Timestamp lastAccessedAt) {
        return where(schema.lastAccessedAt, "=", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    public Document_Relation lastAccessedAtNotEq(@NonNull Timestamp lastAccessedAt) {
        return where(schema.lastAccessedAt, "<>", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    /**
     * Unlike the long columns, this in call takes a Func1 that serializes each Timestamp in the
     * collection to its stored text form before it is used as a value.
     */
    public Document_Relation lastAccessedAtIn(@NonNull Collection<java.sql.Timestamp> lastAccessedAt) {
        // Converter applied to each element of the collection; it returns the same text form the
        // schema stores.
        return in(false, schema.lastAccessedAt, lastAccessedAt, new Func1<java.sql.Timestamp, String>() {
            @Override
            public String call(@NonNull Timestamp lastAccessedAt) {
                return TypeAdapters.serializeSqlTimestamp(lastAccessedAt);
            }
        });
    }

    public Document_Relation lastAccessedAtNotIn(@NonNull Collection<java.sql.Timestamp> lastAccessedAt) {
        return in(true, schema.lastAccessedAt, lastAccessedAt, new Func1<java.sql.Timestamp, String>() {
            @Override
            public String call(@NonNull Timestamp lastAccessedAt) {
                return TypeAdapters.serializeSqlTimestamp(lastAccessedAt);
            }
        });
    }

    /**
     * Varargs forms wrap the array with Arrays.asList and reuse the Collection overloads, so the
     * same per-element serialization applies.
     */
    public final Document_Relation lastAccessedAtIn(@NonNull Timestamp... lastAccessedAt) {
        return lastAccessedAtIn(Arrays.asList(lastAccessedAt));
    }

    public final Document_Relation lastAccessedAtNotIn(@NonNull Timestamp... lastAccessedAt) {
        return lastAccessedAtNotIn(Arrays.asList(lastAccessedAt));
    }

    /**
     * Because lastAccessedAt is a TEXT column, these ordering comparisons compare the serialized
     * strings, so their result follows the textual order of serializeSqlTimestamp's output.
     */
    public Document_Relation lastAccessedAtLt(@NonNull Timestamp lastAccessedAt) {
        return where(schema.lastAccessedAt, "<", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    public Document_Relation lastAccessedAtLe(@NonNull Timestamp lastAccessedAt) {
        return where(schema.lastAccessedAt, "<=", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    public Document_Relation lastAccessedAtGt(@NonNull Timestamp lastAccessedAt) {
        return where(schema.lastAccessedAt, ">", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    public Document_Relation lastAccessedAtGe(@NonNull Timestamp lastAccessedAt) {
        return where(schema.lastAccessedAt, ">=", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
    }

    /**
     * id helpers work on the AUTOINCREMENT primary key and take plain long values.
     */
    public Document_Relation idEq(long id) {
        return where(schema.id, "=", id);
    }

    public Document_Relation idNotEq(long id) {
        return where(schema.id, "<>", id);
    }

    public Document_Relation idIn(@NonNull Collection<Long> id) {
        return in(false, schema.id, id);
    }

    public Document_Relation idNotIn(@NonNull Collection<Long> id) {
        return in(true, schema.id, id);
    }

    public final Document_Relation idIn(@NonNull Long... id) {
        return idIn(Arrays.asList(id));
    }

    public final Document_Relation idNotIn(@NonNull Long... id) {
        return idNotIn(Arrays.asList(id));
    }

    public Document_Relation idLt(long id) {
        return where(schema.id, "<", id);
    }

    public Document_Relation idLe(long id) {
        return where(schema.id, "<=", id);
    }

    public Document_Relation idGt(long id) {
        return where(schema.id, ">", id);
    }

    public Document_Relation idGe(long id) {
        return where(schema.id, ">=", id);
    }

    public Document_Relation idBetween(long min, long max) {
        return whereBetween(schema.id, min, max);
    }
}
