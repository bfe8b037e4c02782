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
 * Represents a SQL query.
 */
@SuppressWarnings("unused")
public class Note_Relation extends Relation<Note, Note_Relation> {

    /**
     * The schema supplies every column object used by the filter and order methods; it is fixed at
     * construction and shared by copies.
     */
    final Note_Schema schema;

    /**
     * The connection goes to the base Relation, and the schema is kept here for building column
     * conditions.
     */
    public Note_Relation(OrmaConnection conn, Note_Schema schema) {
        super(conn);
        this.schema = schema;
    }

    public Note_Relation(Note_Relation relation) {
        super(relation);
        // A copy takes the schema from the source relation, so filters added to the copy keep
        // naming the same columns.
        this.schema = relation.getSchema();
    }

    @Override
    public Note_Relation clone() {
        // Goes through the copy constructor, so the clone keeps both the connection state copied
        // by super and the same schema.
        return new Note_Relation(this);
    }

    @NonNull
    @Override
    public Note_Schema getSchema() {
        // Returns the same schema the relation was built with, which the copy constructor reads
        // when making a copy.
        return schema;
    }

    /**
    * Reloads all the columns from the DB
    * @return a {@link Note} instance reloaded from the DB
    */
    @CheckResult
    @NonNull
    public Note reload(@NonNull Note object) {
        //noinspection ConstantConditions
        return selector()
            .idEq(object.getId())
            .value();
    }

    /**
     * Each call makes a fresh selector built from this relation, so it starts from the conditions
     * added here so far.
     */
    @NonNull
    @Override
    public Note_Selector selector() {
        return new Note_Selector(this);
    }

    /**
     * The updater is built from this relation, so its writes reach only the rows the current
     * conditions select.
     */
    @NonNull
    @Override
    public Note_Updater updater() {
        return new Note_Updater(this);
    }

    /**
     * The deleter is built from this relation; with no conditions added, it covers every row the
     * relation covers.
     */
    @NonNull
    @Override
    public Note_Deleter deleter() {
        return new Note_Deleter(this);
    }


    /**
     * Add a where condition: `serverId = ?`.
     *
     * @param serverId a value for `serverId`
     * @return {Note_Relation}
     */
    public Note_Relation serverIdEq(long serverId) {
        // The same where() helper backs all single-value filters, and only the operator string
        // differs between Eq, NotEq, Lt, Le, Gt and Ge.
        return where(schema.serverId, "=", serverId);
    }

    /**
     * Add a where condition: `serverId != ?`.
     *
     * @param serverId a value for `serverId`
     * @return {Note_Relation}
     */
    public Note_Relation serverIdNotEq(long serverId) {
        // "<>" is the SQL not-equal operator that the NotEq methods rely on.
        return where(schema.serverId, "<>", serverId);
    }

    /**
     * Add a where condition: `serverId IN (...)`.
     *
     * @param serverId a value list for `serverId`
     * @return {Note_Relation}
     */
    public Note_Relation serverIdIn(@NonNull Collection<Long> serverId) {
        // The false flag gives IN; the NotIn twin passes true for NOT IN against the same column.
        return in(false, schema.serverId, serverId);
    }

    /**
     * Add a where condition: `serverId NOT IN (...)`.
     *
     * @param serverId a value list for `serverId`
     * @return {Note_Relation}
     */
    public Note_Relation serverIdNotIn(@NonNull Collection<Long> serverId) {
        return in(true, schema.serverId, serverId);
    }
    /**
     * Add a where condition: `serverId IN (...)`.
     *
     * @param serverId a value list for `serverId`
     * @return {Note_Relation}
     */
    public final Note_Relation serverIdIn(@NonNull Long... serverId) {
        // The varargs form only wraps the array as a list, so both overloads build the same
        // condition.
        return serverIdIn(Arrays.asList(serverId));
    }

    /**
     * Add a where condition: `serverId NOT IN (...)`.
     *
     * @param serverId a value list for `serverId`
     * @return {Note_Relation}
     */
    public final Note_Relation serverIdNotIn(@NonNull Long... serverId) {
        return serverIdNotIn(Arrays.asList(serverId));
    }

    /**
     * Add a where condition: `serverId < ?`.
     *
     * @param serverId a value for `serverId`
     * @return {Note_Relation}
     */
    public  Note_Relation serverIdLt(long serverId) {
        return where(schema.serverId, "<", serverId);
    }

    /**
     * Add a where condition: `serverId <= ?`.
     *
     * @param serverId a value for `serverId`
     * @return {Note_Relation}
     */
    public  Note_Relation serverIdLe(long serverId) {
        return where(schema.serverId, "<=", serverId);
    }

    /**
     * Add a where condition: `serverId > ?`.
     *
     * @param serverId a value for `serverId`
     * @return {Note_Relation}
     */
    public  Note_Relation serverIdGt(long serverId) {
        return where(schema.serverId, ">", serverId);
    }

    /**
     * Add a where condition: `serverId >= ?`.
     *
     * @param serverId a value for `serverId`
     * @return {Note_Relation}
     */
    public  Note_Relation serverIdGe(long serverId) {
        return where(schema.serverId, ">=", serverId);
    }

    /**
     * Add a where condition: `serverId BETWEEN ? AND ?`.
     *
     * @param min min `serverId`
     * @param max max `serverId`
     * @return {Note_Relation}
     */
    public  Note_Relation serverIdBetween(long min, long max) {
        // SQL BETWEEN includes both ends, so serverIdBetween(3, 5) keeps 3, 4 and 5; a min above
        // max matches no rows.
        return whereBetween(schema.serverId, min, max);
    }


    /**
     * Add a where condition: `remoteId = ?`.
     *
     * @param remoteId a value for `remoteId`
     * @return {Note_Relation}
     */
    public Note_Relation remoteIdEq(long remoteId) {
        return where(schema.remoteId, "=", remoteId);
    }

    /**
     * Add a where condition: `remoteId != ?`.
     *
     * @param remoteId a value for `remoteId`
     * @return {Note_Relation}
     */
    public Note_Relation remoteIdNotEq(long remoteId) {
        return where(schema.remoteId, "<>", remoteId);
    }

    /**
     * Add a where condition: `remoteId IN (...)`.
     *
     * @param remoteId a value list for `remoteId`
     * @return {Note_Relation}
     */
    public Note_Relation remoteIdIn(@NonNull Collection<Long> remoteId) {
        // IN filter on remoteId, using the same flag convention as serverIdIn: false for IN, true
        // for NOT IN.
        return in(false, schema.remoteId, remoteId);
    }

    /**
     * Add a where condition: `remoteId NOT IN (...)`.
     *
     * @param remoteId a value list for `remoteId`
     * @return {Note_Relation}
     */
    public Note_Relation remoteIdNotIn(@NonNull Collection<Long> remoteId) {
        return in(true, schema.remoteId, remoteId);
    }
    /**
     * Add a where condition: `remoteId IN (...)`.
     *
     * @param remoteId a value list for `remoteId`
     * @return {Note_Relation}
     */
    public final Note_Relation remoteIdIn(@NonNull Long... remoteId) {
        return remoteIdIn(Arrays.asList(remoteId));
    }

    /**
     * Add a where condition: `remoteId NOT IN (...)`.
     *
     * @param remoteId a value list for `remoteId`
     * @return {Note_Relation}
     */
    public final Note_Relation remoteIdNotIn(@NonNull Long... remoteId) {
        return remoteIdNotIn(Arrays.asList(remoteId));
    }

    /**
     * Add a where condition: `remoteId < ?`.
     *
     * @param remoteId a value for `remoteId`
     * @return {Note_Relation}
     */
    public  Note_Relation remoteIdLt(long remoteId) {
        return where(schema.remoteId, "<", remoteId);
    }

    /**
     * Add a where condition: `remoteId <= ?`.
     *
     * @param remoteId a value for `remoteId`
     * @return {Note_Relation}
     */
    public  Note_Relation remoteIdLe(long remoteId) {
        return where(schema.remoteId, "<=", remoteId);
    }

    /**
     * Add a where condition: `remoteId > ?`.
     *
     * @param remoteId a value for `remoteId`
     * @return {Note_Relation}
     */
    public  Note_Relation remoteIdGt(long remoteId) {
        return where(schema.remoteId, ">", remoteId);
    }

    /**
     * Add a where condition: `remoteId >= ?`.
     *
     * @param remoteId a value for `remoteId`
     * @return {Note_Relation}
     */
    public  Note_Relation remoteIdGe(long remoteId) {
        return where(schema.remoteId, ">=", remoteId);
    }

    /**
     * Add a where condition: `remoteId BETWEEN ? AND ?`.
     *
     * @param min min `remoteId`
     * @param max max `remoteId`
     * @return {Note_Relation}
     */
    public  Note_Relation remoteIdBetween(long min, long max) {
        // Inclusive at both ends, like the other Between filters; remoteIdBetween(10, 10) acts as
        // remoteIdEq(10).
        return whereBetween(schema.remoteId, min, max);
    }


    /**
     * Add a where condition: `userId = ?`.
     *
     * @param userId a value for `userId`
     * @return {Note_Relation}
     */
    public Note_Relation userIdEq(long userId) {
        return where(schema.userId, "=", userId);
    }

    /**
     * Add a where condition: `userId != ?`.
     *
     * @param userId a value for `userId`
     * @return {Note_Relation}
     */
    public Note_Relation userIdNotEq(long userId) {
        return where(schema.userId, "<>", userId);
    }

    /**
     * Add a where condition: `userId IN (...)`.
     *
     * @param userId a value list for `userId`
     * @return {Note_Relation}
     */
    public Note_Relation userIdIn(@NonNull Collection<Long> userId) {
        // IN filter on userId; the values are bound as given, with no conversion step as the
        // timestamp column needs.
        return in(false, schema.userId, userId);
    }

    /**
     * Add a where condition: `userId NOT IN (...)`.
     *
     * @param userId a value list for `userId`
     * @return {Note_Relation}
     */
    public Note_Relation userIdNotIn(@NonNull Collection<Long> userId) {
        return in(true, schema.userId, userId);
    }
    /**
     * Add a where condition: `userId IN (...)`.
     *
     * @param userId a value list for `userId`
     * @return {Note_Relation}
     */
    public final Note_Relation userIdIn(@NonNull Long... userId) {
        return userIdIn(Arrays.asList(userId));
    }

    /**
     * Add a where condition: `userId NOT IN (...)`.
     *
     * @param userId a value list for `userId`
     * @return {Note_Relation}
     */
    public final Note_Relation userIdNotIn(@NonNull Long... userId) {
        return userIdNotIn(Arrays.asList(userId));
    }

    /**
     * Add a where condition: `userId < ?`.
     *
     * @param userId a value for `userId`
     * @return {Note_Relation}
     */
    public  Note_Relation userIdLt(long userId) {
        return where(schema.userId, "<", userId);
    }

    /**
     * Add a where condition: `userId <= ?`.
     *
     * @param userId a value for `userId`
     * @return {Note_Relation}
     */
    public  Note_Relation userIdLe(long userId) {
        return where(schema.userId, "<=", userId);
    }

    /**
     * Add a where condition: `userId > ?`.
     *
     * @param userId a value for `userId`
     * @return {Note_Relation}
     */
    public  Note_Relation userIdGt(long userId) {
        return where(schema.userId, ">", userId);
    }

    /**
     * Add a where condition: `userId >= ?`.
     *
     * @param userId a value for `userId`
     * @return {Note_Relation}
     */
    public  Note_Relation userIdGe(long userId) {
        return where(schema.userId, ">=", userId);
    }

    /**
     * Add a where condition: `userId BETWEEN ? AND ?`.
     *
     * @param min min `userId`
     * @param max max `userId`
     * @return {Note_Relation}
     */
    public  Note_Relation userIdBetween(long min, long max) {
        // Inclusive range on userId; swapping min and max gives an empty result rather than a
        // reversed range.
        return whereBetween(schema.userId, min, max);
    }


    /**
     * Add a where condition: `courseId = ?`.
     *
     * @param courseId a value for `courseId`
     * @return {Note_Relation}
     */
    public Note_Relation courseIdEq(long courseId) {
        return where(schema.courseId, "=", courseId);
    }

    /**
     * Add a where condition: `courseId != ?`.
     *
     * @param courseId a value for `courseId`
     * @return {Note_Relation}
     */
    public Note_Relation courseIdNotEq(long courseId) {
        return where(schema.courseId, "<>", courseId);
    }

    /**
     * Add a where condition: `courseId IN (...)`.
     *
     * @param courseId a value list for `courseId`
     * @return {Note_Relation}
     */
    public Note_Relation courseIdIn(@NonNull Collection<Long> courseId) {
        // IN filter on courseId, with the same flag convention as the other id-like columns.
        return in(false, schema.courseId, courseId);
    }

    /**
     * Add a where condition: `courseId NOT IN (...)`.
     *
     * @param courseId a value list for `courseId`
     * @return {Note_Relation}
     */
    public Note_Relation courseIdNotIn(@NonNull Collection<Long> courseId) {
        return in(true, schema.courseId, courseId);
    }
    /**
     * Add a where condition: `courseId IN (...)`.
     *
     * @param courseId a value list for `courseId`
     * @return {Note_Relation}
     */
    public final Note_Relation courseIdIn(@NonNull Long... courseId) {
        return courseIdIn(Arrays.asList(courseId));
    }

    /**
     * Add a where condition: `courseId NOT IN (...)`.
     *
     * @param courseId a value list for `courseId`
     * @return {Note_Relation}
     */
    public final Note_Relation courseIdNotIn(@NonNull Long... courseId) {
        return courseIdNotIn(Arrays.asList(courseId));
    }

    /**
     * Add a where condition: `courseId < ?`.
     *
     * @param courseId a value for `courseId`
     * @return {Note_Relation}
     */
    public  Note_Relation courseIdLt(long courseId) {
        return where(schema.courseId, "<", courseId);
    }

    /**
     * Add a where condition: `courseId <= ?`.
     *
     * @param courseId a value for `courseId`
     * @return {Note_Relation}
     */
    public  Note_Relation courseIdLe(long courseId) {
        return where(schema.courseId, "<=", courseId);
    }

    /**
     * Add a where condition: `courseId > ?`.
     *
     * @param courseId a value for `courseId`
     * @return {Note_Relation}
     */
    public  Note_Relation courseIdGt(long courseId) {
        return where(schema.courseId, ">", courseId);
    }

    /**
     * Add a where condition: `courseId >= ?`.
     *
     * @param courseId a value for `courseId`
     * @return {Note_Relation}
     */
    public  Note_Relation courseIdGe(long courseId) {
        return where(schema.courseId, ">=", courseId);
    }

    /**
     * Add a where condition: `courseId BETWEEN ? AND ?`.
     *
     * @param min min `courseId`
     * @param max max `courseId`
     * @return {Note_Relation}
     */
    public  Note_Relation courseIdBetween(long min, long max) {
        // Inclusive range on courseId, built by the same whereBetween helper as the other columns.
        return whereBetween(schema.courseId, min, max);
    }


    /**
     * Add a where condition: `listOrder = ?`.
     *
     * @param listOrder a value for `listOrder`
     * @return {Note_Relation}
     */
    public Note_Relation listOrderEq(long listOrder) {
        return where(schema.listOrder, "=", listOrder);
    }

    /**
     * Add a where condition: `listOrder != ?`.
     *
     * @param listOrder a value for `listOrder`
     * @return {Note_Relation}
     */
    public Note_Relation listOrderNotEq(long listOrder) {
        return where(schema.listOrder, "<>", listOrder);
    }

    /**
     * Add a where condition: `listOrder IN (...)`.
     *
     * @param listOrder a value list for `listOrder`
     * @return {Note_Relation}
     */
    public Note_Relation listOrderIn(@NonNull Collection<Long> listOrder) {
        // IN filter on listOrder; the values are plain longs bound without conversion.
        return in(false, schema.listOrder, listOrder);
    }

    /**
     * Add a where condition: `listOrder NOT IN (...)`.
     *
     * @param listOrder a value list for `listOrder`
     * @return {Note_Relation}
     */
    public Note_Relation listOrderNotIn(@NonNull Collection<Long> listOrder) {
        return in(true, schema.listOrder, listOrder);
    }
    /**
     * Add a where condition: `listOrder IN (...)`.
     *
     * @param listOrder a value list for `listOrder`
     * @return {Note_Relation}
     */
    public final Note_Relation listOrderIn(@NonNull Long... listOrder) {
        return listOrderIn(Arrays.asList(listOrder));
    }

    /**
     * Add a where condition: `listOrder NOT IN (...)`.
     *
     * @param listOrder a value list for `listOrder`
     * @return {Note_Relation}
     */
    public final Note_Relation listOrderNotIn(@NonNull Long... listOrder) {
        return listOrderNotIn(Arrays.asList(listOrder));
    }

    /**
     * Add a where condition: `listOrder < ?`.
     *
     * @param listOrder a value for `listOrder`
     * @return {Note_Relation}
     */
    public  Note_Relation listOrderLt(long listOrder) {
        return where(schema.listOrder, "<", listOrder);
    }

    /**
     * Add a where condition: `listOrder <= ?`.
     *
     * @param listOrder a value for `listOrder`
     * @return {Note_Relation}
     */
    public  Note_Relation listOrderLe(long listOrder) {
        return where(schema.listOrder, "<=", listOrder);
    }

    /**
     * Add a where condition: `listOrder > ?`.
     *
     * @param listOrder a value for `listOrder`
     * @return {Note_Relation}
     */
    public  Note_Relation listOrderGt(long listOrder) {
        return where(schema.listOrder, ">", listOrder);
    }

    /**
     * Add a where condition: `listOrder >= ?`.
     *
     * @param listOrder a value for `listOrder`
     * @return {Note_Relation}
     */
    public  Note_Relation listOrderGe(long listOrder) {
        return where(schema.listOrder, ">=", listOrder);
    }

    /**
     * Add a where condition: `listOrder BETWEEN ? AND ?`.
     *
     * @param min min `listOrder`
     * @param max max `listOrder`
     * @return {Note_Relation}
     */
    public  Note_Relation listOrderBetween(long min, long max) {
        // Inclusive range on listOrder; listOrderBetween(0, 9) keeps ten positions when the values
        // are consecutive integers.
        return whereBetween(schema.listOrder, min, max);
    }


    /**
     * Add a where condition: `uploadTriggerAt = ?`.
     *
     * @param uploadTriggerAt a value for `uploadTriggerAt`
     * @return {Note_Relation}
     */
    public  Note_Relation uploadTriggerAtEq(@NonNull Timestamp uploadTriggerAt) {
        // Equality is tested against the serialized value, so two Timestamps match only if they
        // serialize to the same form, not merely if they denote close instants.
        return where(schema.uploadTriggerAt,
                    "=",
                    TypeAdapters.serializeSqlTimestamp(uploadTriggerAt));
    }

    /**
     * Add a where condition: `uploadTriggerAt != ?`.
     *
     * @param uploadTriggerAt a value for `uploadTriggerAt`
     * @return {Note_Relation}
     */
    public  Note_Relation uploadTriggerAtNotEq(@NonNull Timestamp uploadTriggerAt) {
        // Not-equal on the serialized value; "<>" is the SQL spelling of !=.
        return where(schema.uploadTriggerAt,
                    "<>",
                    TypeAdapters.serializeSqlTimestamp(uploadTriggerAt));
    }

    /**
     * Add a where condition: `uploadTriggerAt IN (...)`.
     *
     * @param uploadTriggerAt a value list for `uploadTriggerAt`
     * @return {Note_Relation}
     */
    public  Note_Relation uploadTriggerAtIn(@NonNull Collection<Timestamp> uploadTriggerAt) {
        // The column stores the serialized form of a timestamp, not the Timestamp itself, so each
        // element is passed through the same TypeAdapters.serializeSqlTimestamp call used by the
        // single-value filters; a raw Timestamp here would not match stored rows.
        return in(false, schema.uploadTriggerAt, uploadTriggerAt, new Func1<Timestamp, String>() {
            @Override public String call(Timestamp value) {
                return TypeAdapters.serializeSqlTimestamp(value);
            }
        });
    }

    /**
     * Add a where condition: `uploadTriggerAt NOT IN (...)`.
     *
     * @param uploadTriggerAt a value list for `uploadTriggerAt`
     * @return {Note_Relation}
     */
    public  Note_Relation uploadTriggerAtNotIn(@NonNull Collection<Timestamp> uploadTriggerAt) {
        // NOT IN needs the same per-element serialization as IN, so that excluded values are
        // compared in stored form; the true flag is what turns the shared in() helper into NOT IN.
        return in(true, schema.uploadTriggerAt, uploadTriggerAt, new Func1<Timestamp, String>() {
            @Override public String call(Timestamp value) {
                return TypeAdapters.serializeSqlTimestamp(value);
            }
        });
    }
    /**
     * Add a where condition: `uploadTriggerAt IN (...)`.
     *
     * @param uploadTriggerAt a value list for `uploadTriggerAt`
     * @return {Note_Relation}
     */
    @SuppressWarnings("unchecked")
    public final Note_Relation uploadTriggerAtIn(@NonNull Timestamp... uploadTriggerAt) {
        // Arrays.asList wraps the varargs array, so this delegates to the Collection overload,
        // which applies the serialization to each element.
        return uploadTriggerAtIn(Arrays.asList(uploadTriggerAt));
    }

    /**
     * Add a where condition: `uploadTriggerAt NOT IN (...)`.
     *
     * @param uploadTriggerAt a value list for `uploadTriggerAt`
     * @return {Note_Relation}
     */
    @SuppressWarnings("unchecked")
    public final Note_Relation uploadTriggerAtNotIn(@NonNull Timestamp... uploadTriggerAt) {
        // Delegates to the Collection overload, so each element gets the same serialization as in
        // the IN case.
        return uploadTriggerAtNotIn(Arrays.asList(uploadTriggerAt));
    }

    /**
     * Add a where condition: `uploadTriggerAt < ?`.
     *
     * @param uploadTriggerAt a value for `uploadTriggerAt`
     * @return {Note_Relation}
     */
    public  Note_Relation uploadTriggerAtLt(@NonNull Timestamp uploadTriggerAt) {
        // The comparison runs on the serialized column value, so less-than follows the ordering of
        // that stored form; it matches time order only as far as the serialization preserves it.
        return where(schema.uploadTriggerAt,
                    "<",
                    TypeAdapters.serializeSqlTimestamp(uploadTriggerAt));
    }

    /**
     * Add a where condition: `uploadTriggerAt <= ?`.
     *
     * @param uploadTriggerAt a value for `uploadTriggerAt`
     * @return {Note_Relation}
     */
    public  Note_Relation uploadTriggerAtLe(@NonNull Timestamp uploadTriggerAt) {
        // Same serialized-value comparison as uploadTriggerAtLt, with the bound included.
        return where(schema.uploadTriggerAt,
                    "<=",
                    TypeAdapters.serializeSqlTimestamp(uploadTriggerAt));
    }

    /**
     * Add a where condition: `uploadTriggerAt > ?`.
     *
     * @param uploadTriggerAt a value for `uploadTriggerAt`
     * @return {Note_Relation}
     */
    public  Note_Relation uploadTriggerAtGt(@NonNull Timestamp uploadTriggerAt) {
        // Greater-than on the serialized value, with the same ordering caveat as
        // uploadTriggerAtLt.
        return where(schema.uploadTriggerAt,
                    ">",
                    TypeAdapters.serializeSqlTimestamp(uploadTriggerAt));
    }

    /**
     * Add a where condition: `uploadTriggerAt >= ?`.
     *
     * @param uploadTriggerAt a value for `uploadTriggerAt`
     * @return {Note_Relation}
     */
    public  Note_Relation uploadTriggerAtGe(@NonNull Timestamp uploadTriggerAt) {
        // Greater-or-equal on the serialized value, with the bound included.
        return where(schema.uploadTriggerAt,
                    ">=",
                    TypeAdapters.serializeSqlTimestamp(uploadTriggerAt));
    }


    /**
     * Add a where condition: `id = ?`.
     *
     * @param id a value for `id`
     * @return {Note_Relation}
     */
    public Note_Relation idEq(long id) {
        // Matches one row by id; reload uses this filter to fetch the current stored state of a
        // note.
        return where(schema.id, "=", id);
    }

    /**
     * Add a where condition: `id != ?`.
     *
     * @param id a value for `id`
     * @return {Note_Relation}
     */
    public Note_Relation idNotEq(long id) {
        return where(schema.id, "<>", id);
    }

    /**
     * Add a where condition: `id IN (...)`.
     *
     * @param id a value list for `id`
     * @return {Note_Relation}
     */
    public Note_Relation idIn(@NonNull Collection<Long> id) {
        // The false flag gives IN for id; the NotIn twin passes true.
        return in(false, schema.id, id);
    }

    /**
     * Add a where condition: `id NOT IN (...)`.
     *
     * @param id a value list for `id`
     * @return {Note_Relation}
     */
    public Note_Relation idNotIn(@NonNull Collection<Long> id) {
        return in(true, schema.id, id);
    }
    /**
     * Add a where condition: `id IN (...)`.
     *
     * @param id a value list for `id`
     * @return {Note_Relation}
     */
    public final Note_Relation idIn(@NonNull Long... id) {
        // The varargs form wraps the array and delegates, so idIn(1L, 2L) equals
        // idIn(Arrays.asList(1L, 2L)).
        return idIn(Arrays.asList(id));
    }

    /**
     * Add a where condition: `id NOT IN (...)`.
     *
     * @param id a value list for `id`
     * @return {Note_Relation}
     */
    public final Note_Relation idNotIn(@NonNull Long... id) {
        return idNotIn(Arrays.asList(id));
    }

    /**
     * Add a where condition: `id < ?`.
     *
     * @param id a value for `id`
     * @return {Note_Relation}
     */
    public  Note_Relation idLt(long id) {
        return where(schema.id, "<", id);
    }

    /**
     * Add a where condition: `id <= ?`.
     *
     * @param id a value for `id`
     * @return {Note_Relation}
     */
    public  Note_Relation idLe(long id) {
        return where(schema.id, "<=", id);
    }

    /**
     * Add a where condition: `id > ?`.
     *
     * @param id a value for `id`
     * @return {Note_Relation}
     */
    public  Note_Relation idGt(long id) {
        return where(schema.id, ">", id);
    }

    /**
     * Add a where condition: `id >= ?`.
     *
     * @param id a value for `id`
     * @return {Note_Relation}
     */
    public  Note_Relation idGe(long id) {
        return where(schema.id, ">=", id);
    }

    /**
     * Add a where condition: `id BETWEEN ? AND ?`.
     *
     * @param min min `id`
     * @param max max `id`
     * @return {Note_Relation}
     */
    public  Note_Relation idBetween(long min, long max) {
        // Inclusive range on id, so idBetween(1, 100) keeps ids 1 through 100.
        return whereBetween(schema.id, min, max);
    }


    /**
    * Add an ORDER BY clause for the `serverId` column in ascending order.
     * @return {Note_Relation}
     */
    public Note_Relation orderByServerIdAsc() {
        // Each orderBy call adds one sort key, so calling two order methods sorts by the first and
        // breaks ties with the second.
        return orderBy(schema.serverId.orderInAscending());
    }
    
    /**
    * Add an ORDER BY clause for the `serverId` column in descending order.
     * @return {Note_Relation}
     */
    public Note_Relation orderByServerIdDesc() {
        // Descending counterpart of orderByServerIdAsc; it adds a sort key and does not replace
        // earlier ones.
        return orderBy(schema.serverId.orderInDescending());
    }
    
    /**
    * Add an ORDER BY clause for the `remoteId` column in ascending order.
     * @return {Note_Relation}
     */
    public Note_Relation orderByRemoteIdAsc() {
        return orderBy(schema.remoteId.orderInAscending());
    }
    
    /**
    * Add an ORDER BY clause for the `remoteId` column in descending order.
     * @return {Note_Relation}
     */
    public Note_Relation orderByRemoteIdDesc() {
        return orderBy(schema.remoteId.orderInDescending());
    }
    
    /**
    * Add an ORDER BY clause for the `userId` column in ascending order.
     * @return {Note_Relation}
     */
    public Note_Relation orderByUserIdAsc() {
        return orderBy(schema.userId.orderInAscending());
    }
    
    /**
    * Add an ORDER BY clause for the `userId` column in descending order.
     * @return {Note_Relation}
     */
    public Note_Relation orderByUserIdDesc() {
        return orderBy(schema.userId.orderInDescending());
    }
    
    /**
    * Add an ORDER BY clause for the `courseId` column in ascending order.
     * @return {Note_Relation}
     */
    public Note_Relation orderByCourseIdAsc() {
        return orderBy(schema.courseId.orderInAscending());
    }
    
    /**
    * Add an ORDER BY clause for the `courseId` column in descending order.
     * @return {Note_Relation}
     */
    public Note_Relation orderByCourseIdDesc() {
        return orderBy(schema.courseId.orderInDescending());
    }
    
    /**
    * Add an ORDER BY clause for the `listOrder` column in ascending order.
     * @return {Note_Relation}
     */
    public Note_Relation orderByListOrderAsc() {
        // Ascending listOrder sort; add orderByIdAsc after it when equal listOrder values need a
        // stable order.
        return orderBy(schema.listOrder.orderInAscending());
    }
    
    /**
    * Add an ORDER BY clause for the `listOrder` column in descending order.
     * @return {Note_Relation}
     */
    public Note_Relation orderByListOrderDesc() {
        return orderBy(schema.listOrder.orderInDescending());
    }
    
    /**
    * Add an ORDER BY clause for the `uploadTriggerAt` column in ascending order.
     * @return {Note_Relation}
     */
    public Note_Relation orderByUploadTriggerAtAsc() {
        // Sorting also uses the stored serialized value, so the order matches time order only
        // where the serialization keeps it.
        return orderBy(schema.uploadTriggerAt.orderInAscending());
    }
    
    /**
    * Add an ORDER BY clause for the `uploadTriggerAt` column in descending order.
     * @return {Note_Relation}
     */
    public Note_Relation orderByUploadTriggerAtDesc() {
        return orderBy(schema.uploadTriggerAt.orderInDescending());
    }
    
    /**
    * Add an ORDER BY clause for the `id` column in ascending order.
     * @return {Note_Relation}
     */
    public Note_Relation orderByIdAsc() {
        // Sorting by id gives a unique order and so can serve as a final tie-breaker after the
        // other sort keys.
        return orderBy(schema.id.orderInAscending());
    }
    
    /**
    * Add an ORDER BY clause for the `id` column in descending order.
     * @return {Note_Relation}
     */
    public Note_Relation orderByIdDesc() {
        return orderBy(schema.id.orderInDescending());
    }
    
}
