package tv.dratenix.loilonote.db2.core;

import android.support.annotation.NonNull;

import com.github.gfx.android.orma.Deleter;
import com.github.gfx.android.orma.OrmaConnection;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;

import rx.functions.Func1;

import tv.dratenix.loilonote.db2.TypeAdapters;

/**
 * Deletion query builder for Note rows; every condition method adds a where clause and returns
 * this builder so calls can be chained before the delete runs.
 */
@SuppressWarnings("unchecked")
public class Note_Deleter extends Deleter<Note, Note_Deleter> {
    /**
     * Column handles come from this schema, so conditions built here always refer to the Note
     * table the builder was created for.
     */
    final Note_Schema schema;

    public Note_Deleter(OrmaConnection conn, Note_Schema schema) {
        super(conn);
        this.schema = schema;
    }

    /**
     * A builder made from a relation takes that relation's schema, cast to Note_Schema; the cast
     * fails at run time if the relation holds any other schema.
     */
    public Note_Deleter(Note_Relation relation) {
        super(relation);
        this.schema = (Note_Schema) relation.getSchema();
    }

    @NonNull
    @Override
    public Note_Schema getSchema() {
        return schema;
    }

    /**
     * where "serverId" = ?
     *
     * @param value a value
     * @return this query builder
     */

    public Note_Deleter serverIdEq(long value) {
        return where(schema.serverId, "=", value);
    }


    /**
     * where "serverId" <> ?
     *
     * @param value a values
     * @return this query builder
     */

    public Note_Deleter serverIdNotEq(long value) {
        return where(schema.serverId, "<>", value);
    }


    /**
     * where "serverId" IN ( ... )
     *
     * @param values values
     * @return this query builder
     */
    
    public Note_Deleter serverIdIn(@NonNull Collection<Long> values) {
        // The first argument of in() selects IN (false) or NOT IN (true); every Collection
        // overload here follows that pattern.
        return in(false, schema.serverId, values);
    }

    /**
     * where "serverId" NOT IN ( ... )
     *
     * @param values values
     * @return this query builder
     */
    
    public Note_Deleter serverIdNotIn(@NonNull Collection<Long> values) {
        return in(true, schema.serverId, values);
    }

    /**
     * where "serverId" IN ( ..., )
     *
     * @param values values
     * @return this query builder
     */
    public final Note_Deleter serverIdIn(@NonNull Long... values) {
        // The varargs form wraps the array in a fixed-size list view and hands it to the
        // Collection overload, so both forms build the same IN clause.
        return serverIdIn(Arrays.asList(values));
    }

    /**
     * where "serverId" NOT IN ( ..., )
     *
     * @param values values
     * @return this query builder
     */
    
    public final Note_Deleter serverIdNotIn(@NonNull Long... values) {
        // Passing no values gives an empty list; what NOT IN with an empty list selects is decided
        // by the shared in() helper, not here.
        return serverIdNotIn(Arrays.asList(values));
    }

    /**
     * where "serverId" < ?
     *
     * @param value a value
     * @return this query builder
     */

    public Note_Deleter serverIdLt(long value) {
        return where(schema.serverId, "<", value);
    }


    /**
     * where "serverId" <= ?
     *
     * @param value a value
     * @return this query builder
     */

    public Note_Deleter serverIdLe(long value) {
        return where(schema.serverId, "<=", value);
    }


    /**
     * where "serverId" > ?
     *
     * @param value a value
     * @return this query builder
     */

    public Note_Deleter serverIdGt(long value) {
        return where(schema.serverId, ">", value);
    }


    /**
     * where "serverId" >= ?
     *
     * @param value a values
     * @return this query builder
     */

    public Note_Deleter serverIdGe(long value) {
        return where(schema.serverId, ">=", value);
    }


    /**
     * where "serverId" between ? and ?
     *
     * @param lower a lower bound
     * @param upper a upper bound
     * @return this query builder
     */
    public Note_Deleter serverIdBetween(long lower, long upper) {
        // Both bounds are passed through as given; with SQL BETWEEN they are inclusive, so
        // serverIdBetween(3, 5) covers 3, 4 and 5, and a lower bound above the upper one matches
        // no rows.
        return whereBetween(schema.serverId, lower, upper);
    }


    /**
     * where "remoteId" = ?
     *
     * @param value a value
     * @return this query builder
     */

    public Note_Deleter remoteIdEq(long value) {
        return where(schema.remoteId, "=", value);
    }


    /**
     * where "remoteId" <> ?
     *
     * @param value a values
     * @return this query builder
     */

    public Note_Deleter remoteIdNotEq(long value) {
        return where(schema.remoteId, "<>", value);
    }


    /**
     * where "remoteId" IN ( ... )
     *
     * @param values values
     * @return this query builder
     */
    
    public Note_Deleter remoteIdIn(@NonNull Collection<Long> values) {
        return in(false, schema.remoteId, values);
    }

    /**
     * where "remoteId" NOT IN ( ... )
     *
     * @param values values
     * @return this query builder
     */
    
    public Note_Deleter remoteIdNotIn(@NonNull Collection<Long> values) {
        return in(true, schema.remoteId, values);
    }

    /**
     * where "remoteId" IN ( ..., )
     *
     * @param values values
     * @return this query builder
     */
    public final Note_Deleter remoteIdIn(@NonNull Long... values) {
        return remoteIdIn(Arrays.asList(values));
    }

    /**
     * where "remoteId" NOT IN ( ..., )
     *
     * @param values values
     * @return this query builder
     */
    
    public final Note_Deleter remoteIdNotIn(@NonNull Long... values) {
        return remoteIdNotIn(Arrays.asList(values));
    }

    /**
     * where "remoteId" < ?
     *
     * @param value a value
     * @return this query builder
     */

    public Note_Deleter remoteIdLt(long value) {
        return where(schema.remoteId, "<", value);
    }


    /**
     * where "remoteId" <= ?
     *
     * @param value a value
     * @return this query builder
     */

    public Note_Deleter remoteIdLe(long value) {
        return where(schema.remoteId, "<=", value);
    }


    /**
     * where "remoteId" > ?
     *
     * @param value a value
     * @return this query builder
     */

    public Note_Deleter remoteIdGt(long value) {
        return where(schema.remoteId, ">", value);
    }


    /**
     * where "remoteId" >= ?
     *
     * @param value a values
     * @return this query builder
     */

    public Note_Deleter remoteIdGe(long value) {
        return where(schema.remoteId, ">=", value);
    }


    /**
     * where "remoteId" between ? and ?
     *
     * @param lower a lower bound
     * @param upper a upper bound
     * @return this query builder
     */
    public Note_Deleter remoteIdBetween(long lower, long upper) {
        // Inclusive range on remoteId, matching values from lower through upper.
        return whereBetween(schema.remoteId, lower, upper);
    }


    /**
     * where "userId" = ?
     *
     * @param value a value
     * @return this query builder
     */

    public Note_Deleter userIdEq(long value) {
        return where(schema.userId, "=", value);
    }


    /**
     * where "userId" <> ?
     *
     * @param value a values
     * @return this query builder
     */

    public Note_Deleter userIdNotEq(long value) {
        return where(schema.userId, "<>", value);
    }


    /**
     * where "userId" IN ( ... )
     *
     * @param values values
     * @return this query builder
     */
    
    public Note_Deleter userIdIn(@NonNull Collection<Long> values) {
        return in(false, schema.userId, values);
    }

    /**
     * where "userId" NOT IN ( ... )
     *
     * @param values values
     * @return this query builder
     */
    
    public Note_Deleter userIdNotIn(@NonNull Collection<Long> values) {
        return in(true, schema.userId, values);
    }

    /**
     * where "userId" IN ( ..., )
     *
     * @param values values
     * @return this query builder
     */
    public final Note_Deleter userIdIn(@NonNull Long... values) {
        return userIdIn(Arrays.asList(values));
    }

    /**
     * where "userId" NOT IN ( ..., )
     *
     * @param values values
     * @return this query builder
     */
    
    public final Note_Deleter userIdNotIn(@NonNull Long... values) {
        return userIdNotIn(Arrays.asList(values));
    }

    /**
     * where "userId" < ?
     *
     * @param value a value
     * @return this query builder
     */

    public Note_Deleter userIdLt(long value) {
        return where(schema.userId, "<", value);
    }


    /**
     * where "userId" <= ?
     *
     * @param value a value
     * @return this query builder
     */

    public Note_Deleter userIdLe(long value) {
        return where(schema.userId, "<=", value);
    }


    /**
     * where "userId" > ?
     *
     * @param value a value
     * @return this query builder
     */

    public Note_Deleter userIdGt(long value) {
        return where(schema.userId, ">", value);
    }


    /**
     * where "userId" >= ?
     *
     * @param value a values
     * @return this query builder
     */

    public Note_Deleter userIdGe(long value) {
        return where(schema.userId, ">=", value);
    }


    /**
     * where "userId" between ? and ?
     *
     * @param lower a lower bound
     * @param upper a upper bound
     * @return this query builder
     */
    public Note_Deleter userIdBetween(long lower, long upper) {
        // Inclusive range on userId, matching values from lower through upper.
        return whereBetween(schema.userId, lower, upper);
    }


    /**
     * where "courseId" = ?
     *
     * @param value a value
     * @return this query builder
     */

    public Note_Deleter courseIdEq(long value) {
        return where(schema.courseId, "=", value);
    }


    /**
     * where "courseId" <> ?
     *
     * @param value a values
     * @return this query builder
     */

    public Note_Deleter courseIdNotEq(long value) {
        return where(schema.courseId, "<>", value);
    }


    /**
     * where "courseId" IN ( ... )
     *
     * @param values values
     * @return this query builder
     */
    
    public Note_Deleter courseIdIn(@NonNull Collection<Long> values) {
        return in(false, schema.courseId, values);
    }

    /**
     * where "courseId" NOT IN ( ... )
     *
     * @param values values
     * @return this query builder
     */
    
    public Note_Deleter courseIdNotIn(@NonNull Collection<Long> values) {
        return in(true, schema.courseId, values);
    }

    /**
     * where "courseId" IN ( ..., )
     *
     * @param values values
     * @return this query builder
     */
    public final Note_Deleter courseIdIn(@NonNull Long... values) {
        return courseIdIn(Arrays.asList(values));
    }

    /**
     * where "courseId" NOT IN ( ..., )
     *
     * @param values values
     * @return this query builder
     */
    
    public final Note_Deleter courseIdNotIn(@NonNull Long... values) {
        return courseIdNotIn(Arrays.asList(values));
    }

    /**
     * where "courseId" < ?
     *
     * @param value a value
     * @return this query builder
     */

    public Note_Deleter courseIdLt(long value) {
        return where(schema.courseId, "<", value);
    }


    /**
     * where "courseId" <= ?
     *
     * @param value a value
     * @return this query builder
     */

    public Note_Deleter courseIdLe(long value) {
        return where(schema.courseId, "<=", value);
    }


    /**
     * where "courseId" > ?
     *
     * @param value a value
     * @return this query builder
     */

    public Note_Deleter courseIdGt(long value) {
        return where(schema.courseId, ">", value);
    }


    /**
     * where "courseId" >= ?
     *
     * @param value a values
     * @return this query builder
     */

    public Note_Deleter courseIdGe(long value) {
        return where(schema.courseId, ">=", value);
    }


    /**
     * where "courseId" between ? and ?
     *
     * @param lower a lower bound
     * @param upper a upper bound
     * @return this query builder
     */
    public Note_Deleter courseIdBetween(long lower, long upper) {
        // Inclusive range on courseId; a single-course delete can use courseIdEq instead of equal
        // bounds.
        return whereBetween(schema.courseId, lower, upper);
    }


    /**
     * where "listOrder" = ?
     *
     * @param value a value
     * @return this query builder
     */

    public Note_Deleter listOrderEq(long value) {
        return where(schema.listOrder, "=", value);
    }


    /**
     * where "listOrder" <> ?
     *
     * @param value a values
     * @return this query builder
     */

    public Note_Deleter listOrderNotEq(long value) {
        return where(schema.listOrder, "<>", value);
    }


    /**
     * where "listOrder" IN ( ... )
     *
     * @param values values
     * @return this query builder
     */
    
    public Note_Deleter listOrderIn(@NonNull Collection<Long> values) {
        return in(false, schema.listOrder, values);
    }

    /**
     * where "listOrder" NOT IN ( ... )
     *
     * @param values values
     * @return this query builder
     */
    
    public Note_Deleter listOrderNotIn(@NonNull Collection<Long> values) {
        return in(true, schema.listOrder, values);
    }

    /**
     * where "listOrder" IN ( ..., )
     *
     * @param values values
     * @return this query builder
     */
    public final Note_Deleter listOrderIn(@NonNull Long... values) {
        return listOrderIn(Arrays.asList(values));
    }

    /**
     * where "listOrder" NOT IN ( ..., )
     *
     * @param values values
     * @return this query builder
     */
    
    public final Note_Deleter listOrderNotIn(@NonNull Long... values) {
        return listOrderNotIn(Arrays.asList(values));
    }

    /**
     * where "listOrder" < ?
     *
     * @param value a value
     * @return this query builder
     */

    public Note_Deleter listOrderLt(long value) {
        return where(schema.listOrder, "<", value);
    }


    /**
     * where "listOrder" <= ?
     *
     * @param value a value
     * @return this query builder
     */

    public Note_Deleter listOrderLe(long value) {
        return where(schema.listOrder, "<=", value);
    }


    /**
     * where "listOrder" > ?
     *
     * @param value a value
     * @return this query builder
     */

    public Note_Deleter listOrderGt(long value) {
        return where(schema.listOrder, ">", value);
    }


    /**
     * where "listOrder" >= ?
     *
     * @param value a values
     * @return this query builder
     */

    public Note_Deleter listOrderGe(long value) {
        return where(schema.listOrder, ">=", value);
    }


    /**
     * where "listOrder" between ? and ?
     *
     * @param lower a lower bound
     * @param upper a upper bound
     * @return this query builder
     */
    public Note_Deleter listOrderBetween(long lower, long upper) {
        // Inclusive range on listOrder; rows with listOrder equal to either bound are deleted.
        return whereBetween(schema.listOrder, lower, upper);
    }


    /**
     * where "uploadTriggerAt" = ?
     *
     * @param value a value
     * @return this query builder
     */
    
    public Note_Deleter uploadTriggerAtEq(@NonNull Timestamp value) {
        // The Timestamp is serialized before binding so the comparison runs against the column's
        // stored representation, not the Java object.
        return where(schema.uploadTriggerAt, "=", TypeAdapters.serializeSqlTimestamp(value));
    }

    /**
     * where "uploadTriggerAt" <> ?
     *
     * @param value a value
     * @return this query builder
     */
    
    public Note_Deleter uploadTriggerAtNotEq(@NonNull Timestamp value) {
        return where(schema.uploadTriggerAt, "<>", TypeAdapters.serializeSqlTimestamp(value));
    }


    /**
     * where "uploadTriggerAt" IN ( ... )
     *
     * @param values values
     * @return this query builder
     */
    
    public Note_Deleter uploadTriggerAtIn(@NonNull Collection<Timestamp> values) {
        // Timestamps in an IN list go through the same serializer as the single-value comparisons,
        // so each item is matched against the stored column form rather than the Timestamp's own
        // string.
        return in(false, schema.uploadTriggerAt, values, new Func1<Timestamp, String>() {
            @Override
            public String call(Timestamp item) {
                return TypeAdapters.serializeSqlTimestamp(item);
            }
        });
    }

    /**
     * where "uploadTriggerAt" NOT IN ( ... )
     *
     * @param values values
     * @return this query builder
     */
    
    public Note_Deleter uploadTriggerAtNotIn(@NonNull Collection<Timestamp> values) {
        // NOT IN uses the same per-item conversion as IN; without it the excluded values would be
        // compared in a different form from the stored ones and could match nothing.
        return in(true, schema.uploadTriggerAt, values, new Func1<Timestamp, String>() {
            @Override
            public String call(Timestamp item) {
                return TypeAdapters.serializeSqlTimestamp(item);
            }
        });
    }

    /**
     * where "uploadTriggerAt" IN ( ..., )
     *
     * @param values values
     * @return this query builder
     */
    public final Note_Deleter uploadTriggerAtIn(@NonNull Timestamp... values) {
        // Varargs Timestamps are listed and routed through the Collection overload, so each one is
        // serialized the same way.
        return uploadTriggerAtIn(Arrays.asList(values));
    }

    /**
     * where "uploadTriggerAt" NOT IN ( ..., )
     *
     * @param values values
     * @return this query builder
     */
    
    public final Note_Deleter uploadTriggerAtNotIn(@NonNull Timestamp... values) {
        // Delegates to the Collection overload, which serializes each Timestamp before exclusion.
        return uploadTriggerAtNotIn(Arrays.asList(values));
    }


    /**
     * where "uploadTriggerAt" < ?
     *
     * @param value a value
     * @return this query builder
     */
    
    public Note_Deleter uploadTriggerAtLt(@NonNull Timestamp value) {
        // Ordering comparisons on uploadTriggerAt depend on the serialized form sorting the same
        // way as the time it stands for; a change to the serializer changes which rows these
        // delete.
        return where(schema.uploadTriggerAt, "<", TypeAdapters.serializeSqlTimestamp(value));
    }


    /**
     * where "uploadTriggerAt" <= ?
     *
     * @param value a value
     * @return this query builder
     */
    
    public Note_Deleter uploadTriggerAtLe(@NonNull Timestamp value) {
        return where(schema.uploadTriggerAt, "<=", TypeAdapters.serializeSqlTimestamp(value));
    }


    /**
     * where "uploadTriggerAt" > ?
     *
     * @param value a value
     * @return this query builder
     */
    
    public Note_Deleter uploadTriggerAtGt(@NonNull Timestamp value) {
        return where(schema.uploadTriggerAt, ">", TypeAdapters.serializeSqlTimestamp(value));
    }


    /**
     * where "uploadTriggerAt" >= ?
     *
     * @param value a values
     * @return this query builder
     */
    
    public Note_Deleter uploadTriggerAtGe(@NonNull Timestamp value) {
        // Greater-or-equal includes a row whose uploadTriggerAt serializes to exactly the given
        // value.
        return where(schema.uploadTriggerAt, ">=", TypeAdapters.serializeSqlTimestamp(value));
    }


    /**
     * where "id" = ?
     *
     * @param value a value
     * @return this query builder
     */

    public Note_Deleter idEq(long value) {
        // Conditions added by successive calls are combined by the base builder; calling idEq
        // twice with different values does not replace the first condition.
        return where(schema.id, "=", value);
    }


    /**
     * where "id" <> ?
     *
     * @param value a values
     * @return this query builder
     */

    public Note_Deleter idNotEq(long value) {
        return where(schema.id, "<>", value);
    }


    /**
     * where "id" IN ( ... )
     *
     * @param values values
     * @return this query builder
     */
    
    public Note_Deleter idIn(@NonNull Collection<Long> values) {
        return in(false, schema.id, values);
    }

    /**
     * where "id" NOT IN ( ... )
     *
     * @param values values
     * @return this query builder
     */
    
    public Note_Deleter idNotIn(@NonNull Collection<Long> values) {
        return in(true, schema.id, values);
    }

    /**
     * where "id" IN ( ..., )
     *
     * @param values values
     * @return this query builder
     */
    public final Note_Deleter idIn(@NonNull Long... values) {
        // Delegates to the Collection overload; both forms produce the same IN clause on id.
        return idIn(Arrays.asList(values));
    }

    /**
     * where "id" NOT IN ( ..., )
     *
     * @param values values
     * @return this query builder
     */
    
    public final Note_Deleter idNotIn(@NonNull Long... values) {
        // Delegates to the Collection overload; both forms produce the same NOT IN clause on id.
        return idNotIn(Arrays.asList(values));
    }

    /**
     * where "id" < ?
     *
     * @param value a value
     * @return this query builder
     */

    public Note_Deleter idLt(long value) {
        return where(schema.id, "<", value);
    }


    /**
     * where "id" <= ?
     *
     * @param value a value
     * @return this query builder
     */

    public Note_Deleter idLe(long value) {
        return where(schema.id, "<=", value);
    }


    /**
     * where "id" > ?
     *
     * @param value a value
     * @return this query builder
     */

    public Note_Deleter idGt(long value) {
        return where(schema.id, ">", value);
    }


    /**
     * where "id" >= ?
     *
     * @param value a values
     * @return this query builder
     */

    public Note_Deleter idGe(long value) {
        return where(schema.id, ">=", value);
    }


    /**
     * where "id" between ? and ?
     *
     * @param lower a lower bound
     * @param upper a upper bound
     * @return this query builder
     */
    public Note_Deleter idBetween(long lower, long upper) {
        // Inclusive range on id, for example idBetween(10, 12) deletes rows 10, 11 and 12 if
        // present.
        return whereBetween(schema.id, lower, upper);
    }


}
