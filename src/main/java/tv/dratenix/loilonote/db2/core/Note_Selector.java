/*
 * Builds and runs read queries over Note rows on top of Orma's Selector base class. Each filter
 * method turns one column test into a bound WHERE condition, and each ordering method adds a sort
 * term. All of them return a Note_Selector, so calls chain until the query is run. Long arguments
 * are boxed and bound as they are, while Timestamp arguments first go through TypeAdapters into
 * their serialized form. The aggregate methods run a single MIN, MAX, SUM or AVG expression over
 * the rows the current conditions select, and turn an SQL NULL result into a Java null. Every
 * column reference comes from the schema field, which a constructor sets once.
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

/**
 * Typed query builder for Note rows. The second type argument makes the inherited chainable
 * methods return Note_Selector rather than the base type, so generated filters and inherited calls
 * can be mixed in one chain.
 */
public class Note_Selector extends Selector<Note, Note_Selector> {

    /**
     * Column definitions used by every filter, ordering and aggregate method. The field is final
     * and is assigned once in each constructor, so a selector cannot switch schemas partway
     * through building a query.
     */
    final Note_Schema schema;

    public Note_Selector(OrmaConnection conn, Note_Schema schema) {
        // A fresh query starts here. The connection goes to the base class, and the aggregate
        // methods later read it back as conn when they convert cursor values through a column's
        // getFromCursor.
        super(conn);
        this.schema = schema;
    }

    public Note_Selector(Note_Selector another) {
        // Copy constructor used by clone(). The base constructor receives the other selector, and
        // the schema is read through its getSchema(), so the new selector resolves the same
        // columns.
        super(another);
        this.schema = another.getSchema();
    }

    // for Relation Objects.
    public Note_Selector(Note_Relation another) {
        // Lets a relation be turned into a selector. The schema comes from the relation, so the
        // filter methods below resolve the same Note columns the relation was built over.
        super(another);
        this.schema = another.getSchema();
    }

    @Override
    public Note_Selector clone() {
        // Returns a separate Note_Selector built by the copy constructor, already typed as
        // Note_Selector, so callers need no cast from the base class's clone.
        return new Note_Selector(this);
    }

    @NonNull
    @Override
    public Note_Schema getSchema() {
        // Returns the instance stored by the constructor. The copy and relation constructors take
        // their schema from this method on the source object.
        return schema;
    }

    // WHERE ... serverId = ? ...
    public Note_Selector serverIdEq(long value) {
        // The primitive long is boxed with Long.valueOf and passed to where with the operator
        // text, so it is bound to a placeholder rather than written into the SQL. For example,
        // serverIdEq(42) keeps rows whose serverId is 42.
        return where(schema.serverId, "=", Long.valueOf(value));
    }

    // WHERE ... serverId <> ? ...
    public Note_Selector serverIdNotEq(long value) {
        // Under SQL comparison rules, a row whose serverId is NULL fails both this test and
        // serverIdEq, so Eq and NotEq together need not cover every row.
        return where(schema.serverId, "<>", Long.valueOf(value));
    }

    // WHERE ... serverId IN (?, ?, ?, ...) ...
    public Note_Selector serverIdIn(@NonNull Collection<Long> values) {
        // The boolean first argument of in chooses between IN (false) and NOT IN (true). The
        // collection is handed over without conversion, because Long elements can be bound
        // directly.
        return in(false, schema.serverId, values);
    }

    // WHERE ... serverId NOT IN (?, ?, ?, ...) ...
    public Note_Selector serverIdNotIn(@NonNull Collection<Long> values) {
        // Same call as serverIdIn but with the negation flag set to true, so it keeps rows whose
        // serverId is outside the given values.
        return in(true, schema.serverId, values);
    }

    final public Note_Selector serverIdIn(@NonNull Long... values) {
        // Arrays.asList wraps the varargs array as a fixed-size list and passes it to the
        // Collection overload. So serverIdIn(1L, 2L, 3L) builds the same condition as serverIdIn
        // with a three-element list.
        return serverIdIn(Arrays.asList(values));
    }

    /**
     * Declared final like its pair, so a subclass can change the behaviour only through the
     * Collection overload that both varargs forms call.
     */
    final public Note_Selector serverIdNotIn(@NonNull Long... values) {
        return serverIdNotIn(Arrays.asList(values));
    }

    // WHERE ... serverId < ? ...
    public Note_Selector serverIdLt(long value) {
        // Strict bound: serverIdLt(10) keeps 9 but not 10, while serverIdLe(10) keeps both.
        return where(schema.serverId, "<", Long.valueOf(value));
    }

    // WHERE ... serverId <= ? ...
    public Note_Selector serverIdLe(long value) {
        return where(schema.serverId, "<=", Long.valueOf(value));
    }

    // WHERE ... serverId > ? ...
    public Note_Selector serverIdGt(long value) {
        return where(schema.serverId, ">", Long.valueOf(value));
    }

    // WHERE ... serverId >= ? ...
    public Note_Selector serverIdGe(long value) {
        // Inclusive lower bound: serverIdGe(10) keeps 10 and everything above it, while
        // serverIdGt(10) starts at 11.
        return where(schema.serverId, ">=", Long.valueOf(value));
    }

    // WHERE ... serverId BETWEEN ? AND ? ...
    public Note_Selector serverIdBetween(long lower, long upper) {
        // whereBetween receives the bounds in the order lower, then upper. SQL BETWEEN is
        // inclusive at both ends, so serverIdBetween(3, 5) keeps 3, 4 and 5. Swapped bounds such
        // as (5, 3) match no row.
        return whereBetween(schema.serverId, lower, upper);
    }

    // WHERE ... remoteId = ? ...
    public Note_Selector remoteIdEq(long value) {
        // The remoteId filters repeat the serverId pattern exactly. Only the schema column
        // differs, so any change to how the operators are built has to be made in every column's
        // block.
        return where(schema.remoteId, "=", Long.valueOf(value));
    }

    // WHERE ... remoteId <> ? ...
    public Note_Selector remoteIdNotEq(long value) {
        return where(schema.remoteId, "<>", Long.valueOf(value));
    }

    // WHERE ... remoteId IN (?, ?, ?, ...) ...
    public Note_Selector remoteIdIn(@NonNull Collection<Long> values) {
        return in(false, schema.remoteId, values);
    }

    // WHERE ... remoteId NOT IN (?, ?, ?, ...) ...
    public Note_Selector remoteIdNotIn(@NonNull Collection<Long> values) {
        // Negated membership on remoteId. As with NotEq, SQL never counts a NULL remoteId as
        // outside the list, so such rows are not returned.
        return in(true, schema.remoteId, values);
    }

    final public Note_Selector remoteIdIn(@NonNull Long... values) {
        return remoteIdIn(Arrays.asList(values));
    }

    final public Note_Selector remoteIdNotIn(@NonNull Long... values) {
        return remoteIdNotIn(Arrays.asList(values));
    }

    // WHERE ... remoteId < ? ...
    public Note_Selector remoteIdLt(long value) {
        return where(schema.remoteId, "<", Long.valueOf(value));
    }

    // WHERE ... remoteId <= ? ...
    public Note_Selector remoteIdLe(long value) {
        return where(schema.remoteId, "<=", Long.valueOf(value));
    }

    // WHERE ... remoteId > ? ...
    public Note_Selector remoteIdGt(long value) {
        return where(schema.remoteId, ">", Long.valueOf(value));
    }

    // WHERE ... remoteId >= ? ...
    public Note_Selector remoteIdGe(long value) {
        return where(schema.remoteId, ">=", Long.valueOf(value));
    }

    // WHERE ... remoteId BETWEEN ? AND ? ...
    public Note_Selector remoteIdBetween(long lower, long upper) {
        // Inclusive on both ends. For example, remoteIdBetween(100, 199) keeps the hundred values
        // from 100 to 199.
        return whereBetween(schema.remoteId, lower, upper);
    }

    // WHERE ... userId = ? ...
    public Note_Selector userIdEq(long value) {
        // Boxes the user id and binds it against the userId column. For example, userIdEq(7) keeps
        // only rows whose userId is 7.
        return where(schema.userId, "=", Long.valueOf(value));
    }

    // WHERE ... userId <> ? ...
    public Note_Selector userIdNotEq(long value) {
        return where(schema.userId, "<>", Long.valueOf(value));
    }

    // WHERE ... userId IN (?, ?, ?, ...) ...
    public Note_Selector userIdIn(@NonNull Collection<Long> values) {
        return in(false, schema.userId, values);
    }

    // WHERE ... userId NOT IN (?, ?, ?, ...) ...
    public Note_Selector userIdNotIn(@NonNull Collection<Long> values) {
        return in(true, schema.userId, values);
    }

    /**
     * Varargs form routed through Arrays.asList into userIdIn(Collection), so userIdIn(4L, 9L)
     * matches rows for either id.
     */
    final public Note_Selector userIdIn(@NonNull Long... values) {
        return userIdIn(Arrays.asList(values));
    }

    final public Note_Selector userIdNotIn(@NonNull Long... values) {
        return userIdNotIn(Arrays.asList(values));
    }

    // WHERE ... userId < ? ...
    public Note_Selector userIdLt(long value) {
        return where(schema.userId, "<", Long.valueOf(value));
    }

    // WHERE ... userId <= ? ...
    public Note_Selector userIdLe(long value) {
        return where(schema.userId, "<=", Long.valueOf(value));
    }

    // WHERE ... userId > ? ...
    public Note_Selector userIdGt(long value) {
        return where(schema.userId, ">", Long.valueOf(value));
    }

    // WHERE ... userId >= ? ...
    public Note_Selector userIdGe(long value) {
        return where(schema.userId, ">=", Long.valueOf(value));
    }

    // WHERE ... userId BETWEEN ? AND ? ...
    public Note_Selector userIdBetween(long lower, long upper) {
        return whereBetween(schema.userId, lower, upper);
    }

    // WHERE ... courseId = ? ...
    public Note_Selector courseIdEq(long value) {
        // Boxes the value and binds it against the courseId column. Calling this together with
        // userIdEq narrows rows by both columns, in the way the base class combines successive
        // where calls.
        return where(schema.courseId, "=", Long.valueOf(value));
    }

    // WHERE ... courseId <> ? ...
    public Note_Selector courseIdNotEq(long value) {
        return where(schema.courseId, "<>", Long.valueOf(value));
    }

    // WHERE ... courseId IN (?, ?, ?, ...) ...
    public Note_Selector courseIdIn(@NonNull Collection<Long> values) {
        return in(false, schema.courseId, values);
    }

    // WHERE ... courseId NOT IN (?, ?, ?, ...) ...
    public Note_Selector courseIdNotIn(@NonNull Collection<Long> values) {
        return in(true, schema.courseId, values);
    }

    final public Note_Selector courseIdIn(@NonNull Long... values) {
        return courseIdIn(Arrays.asList(values));
    }

    final public Note_Selector courseIdNotIn(@NonNull Long... values) {
        return courseIdNotIn(Arrays.asList(values));
    }

    // WHERE ... courseId < ? ...
    public Note_Selector courseIdLt(long value) {
        return where(schema.courseId, "<", Long.valueOf(value));
    }

    // WHERE ... courseId <= ? ...
    public Note_Selector courseIdLe(long value) {
        return where(schema.courseId, "<=", Long.valueOf(value));
    }

    // WHERE ... courseId > ? ...
    public Note_Selector courseIdGt(long value) {
        return where(schema.courseId, ">", Long.valueOf(value));
    }

    // WHERE ... courseId >= ? ...
    public Note_Selector courseIdGe(long value) {
        return where(schema.courseId, ">=", Long.valueOf(value));
    }

    // WHERE ... courseId BETWEEN ? AND ? ...
    public Note_Selector courseIdBetween(long lower, long upper) {
        // courseIdBetween(1, 3) keeps courses 1, 2 and 3, because BETWEEN includes both bounds.
        return whereBetween(schema.courseId, lower, upper);
    }

    // WHERE ... listOrder = ? ...
    public Note_Selector listOrderEq(long value) {
        // listOrder filters use the same boxed long binding as the id columns, so positions are
        // compared as numbers. For example, listOrderLt(3) keeps 0, 1 and 2 when positions start
        // at 0.
        return where(schema.listOrder, "=", Long.valueOf(value));
    }

    // WHERE ... listOrder <> ? ...
    public Note_Selector listOrderNotEq(long value) {
        return where(schema.listOrder, "<>", Long.valueOf(value));
    }

    // WHERE ... listOrder IN (?, ?, ?, ...) ...
    public Note_Selector listOrderIn(@NonNull Collection<Long> values) {
        return in(false, schema.listOrder, values);
    }

    // WHERE ... listOrder NOT IN (?, ?, ?, ...) ...
    public Note_Selector listOrderNotIn(@NonNull Collection<Long> values) {
        return in(true, schema.listOrder, values);
    }

    final public Note_Selector listOrderIn(@NonNull Long... values) {
        return listOrderIn(Arrays.asList(values));
    }

    final public Note_Selector listOrderNotIn(@NonNull Long... values) {
        return listOrderNotIn(Arrays.asList(values));
    }

    // WHERE ... listOrder < ? ...
    public Note_Selector listOrderLt(long value) {
        return where(schema.listOrder, "<", Long.valueOf(value));
    }

    // WHERE ... listOrder <= ? ...
    public Note_Selector listOrderLe(long value) {
        return where(schema.listOrder, "<=", Long.valueOf(value));
    }

    // WHERE ... listOrder > ? ...
    public Note_Selector listOrderGt(long value) {
        return where(schema.listOrder, ">", Long.valueOf(value));
    }

    // WHERE ... listOrder >= ? ...
    public Note_Selector listOrderGe(long value) {
        return where(schema.listOrder, ">=", Long.valueOf(value));
    }

    // WHERE ... listOrder BETWEEN ? AND ? ...
    public Note_Selector listOrderBetween(long lower, long upper) {
        // listOrderBetween(0, 9) keeps the ten positions 0 through 9. With the bounds swapped, no
        // row matches.
        return whereBetween(schema.listOrder, lower, upper);
    }

    // WHERE ... uploadTriggerAt = ? ...
    public Note_Selector uploadTriggerAtEq(@NonNull java.sql.Timestamp value) {
        // Before binding, serializeSqlTimestamp turns the Timestamp into its serialized form. The
        // comparison therefore runs on that representation and not on a Java Timestamp object.
        return where(schema.uploadTriggerAt, "=", TypeAdapters.serializeSqlTimestamp(value));
    }

    // WHERE ... uploadTriggerAt <> ? ...
    public Note_Selector uploadTriggerAtNotEq(@NonNull java.sql.Timestamp value) {
        return where(schema.uploadTriggerAt, "<>", TypeAdapters.serializeSqlTimestamp(value));
    }

    // WHERE ... uploadTriggerAt IN (?, ?, ?, ...) ...
    public Note_Selector uploadTriggerAtIn(@NonNull Collection<java.sql.Timestamp> values) {
        // The anonymous Func1 is applied to each Timestamp in the collection and turns it into a
        // String before binding. The Long membership filters, by contrast, pass their elements
        // through unchanged.
        return in(false, schema.uploadTriggerAt, values, new Func1<Timestamp, String>() {
            @Override
            public String call(Timestamp value) {
                return TypeAdapters.serializeSqlTimestamp(value);
            }
        });
    }

    // WHERE ... uploadTriggerAt NOT IN (?, ?, ?, ...) ...
    public Note_Selector uploadTriggerAtNotIn(@NonNull Collection<java.sql.Timestamp> values) {
        // Same per-element converter as uploadTriggerAtIn, with the negation flag set to true, so
        // it keeps rows whose serialized trigger time differs from every given one.
        return in(true, schema.uploadTriggerAt, values, new Func1<Timestamp, String>() {
            @Override
            public String call(Timestamp value) {
                return TypeAdapters.serializeSqlTimestamp(value);
            }
        });
    }

    final public Note_Selector uploadTriggerAtIn(@NonNull java.sql.Timestamp... values) {
        // Wraps the varargs Timestamps with Arrays.asList so they reach the converter in the
        // Collection overload. Every element is still serialized before binding.
        return uploadTriggerAtIn(Arrays.asList(values));
    }

    final public Note_Selector uploadTriggerAtNotIn(@NonNull java.sql.Timestamp... values) {
        return uploadTriggerAtNotIn(Arrays.asList(values));
    }

    // WHERE ... uploadTriggerAt < ? ...
    public Note_Selector uploadTriggerAtLt(@NonNull java.sql.Timestamp value) {
        // The ordering comparisons act on the serialized values. Results follow time order only as
        // far as the serializer's output sorts the same way as the instants it encodes.
        return where(schema.uploadTriggerAt, "<", TypeAdapters.serializeSqlTimestamp(value));
    }

    // WHERE ... uploadTriggerAt <= ? ...
    public Note_Selector uploadTriggerAtLe(@NonNull java.sql.Timestamp value) {
        return where(schema.uploadTriggerAt, "<=", TypeAdapters.serializeSqlTimestamp(value));
    }

    // WHERE ... uploadTriggerAt > ? ...
    public Note_Selector uploadTriggerAtGt(@NonNull java.sql.Timestamp value) {
        return where(schema.uploadTriggerAt, ">", TypeAdapters.serializeSqlTimestamp(value));
    }

    // WHERE ... uploadTriggerAt >= ? ...
    public Note_Selector uploadTriggerAtGe(@NonNull java.sql.Timestamp value) {
        // Inclusive lower bound on the serialized trigger time. The same value passed to
        // uploadTriggerAtGt would exclude a row stored with exactly that time.
        return where(schema.uploadTriggerAt, ">=", TypeAdapters.serializeSqlTimestamp(value));
    }

    // WHERE ... id = ? ...
    public Note_Selector idEq(long value) {
        // Binds the boxed id against the id column. idIn with a single element builds an IN list
        // instead, so use this method for one-value lookups.
        return where(schema.id, "=", Long.valueOf(value));
    }

    // WHERE ... id <> ? ...
    public Note_Selector idNotEq(long value) {
        return where(schema.id, "<>", Long.valueOf(value));
    }

    // WHERE ... id IN (?, ?, ?, ...) ...
    public Note_Selector idIn(@NonNull Collection<Long> values) {
        return in(false, schema.id, values);
    }

    // WHERE ... id NOT IN (?, ?, ?, ...) ...
    public Note_Selector idNotIn(@NonNull Collection<Long> values) {
        return in(true, schema.id, values);
    }

    /**
     * Varargs form: idIn(1L, 2L, 3L) becomes a three-element list and a three-placeholder IN
     * clause.
     */
    final public Note_Selector idIn(@NonNull Long... values) {
        return idIn(Arrays.asList(values));
    }

    final public Note_Selector idNotIn(@NonNull Long... values) {
        return idNotIn(Arrays.asList(values));
    }

    // WHERE ... id < ? ...
    public Note_Selector idLt(long value) {
        return where(schema.id, "<", Long.valueOf(value));
    }

    // WHERE ... id <= ? ...
    public Note_Selector idLe(long value) {
        return where(schema.id, "<=", Long.valueOf(value));
    }

    // WHERE ... id > ? ...
    public Note_Selector idGt(long value) {
        return where(schema.id, ">", Long.valueOf(value));
    }

    // WHERE ... id >= ? ...
    public Note_Selector idGe(long value) {
        return where(schema.id, ">=", Long.valueOf(value));
    }

    // WHERE ... id BETWEEN ? AND ? ...
    public Note_Selector idBetween(long lower, long upper) {
        // idBetween(10, 20) keeps ids 10 through 20 inclusive, which is eleven values if every id
        // in the range exists.
        return whereBetween(schema.id, lower, upper);
    }

    // ORDER BY ... serverId ASC, ...
    public Note_Selector orderByServerIdAsc() {
        // orderBy adds one sort term, which the comment above marks as part of a list. Chaining
        // orderByCourseIdAsc() then orderByListOrderAsc() gives a two-column ORDER BY whose terms
        // follow the order of the calls.
        return orderBy(schema.serverId.orderInAscending());
    }

    // ORDER BY ... serverId DESC, ...
    public Note_Selector orderByServerIdDesc() {
        // Descending on serverId: the largest serverId comes first.
        return orderBy(schema.serverId.orderInDescending());
    }

    // ORDER BY ... remoteId ASC, ...
    public Note_Selector orderByRemoteIdAsc() {
        return orderBy(schema.remoteId.orderInAscending());
    }

    // ORDER BY ... remoteId DESC, ...
    public Note_Selector orderByRemoteIdDesc() {
        return orderBy(schema.remoteId.orderInDescending());
    }

    // ORDER BY ... userId ASC, ...
    public Note_Selector orderByUserIdAsc() {
        return orderBy(schema.userId.orderInAscending());
    }

    // ORDER BY ... userId DESC, ...
    public Note_Selector orderByUserIdDesc() {
        return orderBy(schema.userId.orderInDescending());
    }

    // ORDER BY ... courseId ASC, ...
    public Note_Selector orderByCourseIdAsc() {
        return orderBy(schema.courseId.orderInAscending());
    }

    // ORDER BY ... courseId DESC, ...
    public Note_Selector orderByCourseIdDesc() {
        return orderBy(schema.courseId.orderInDescending());
    }

    // ORDER BY ... listOrder ASC, ...
    public Note_Selector orderByListOrderAsc() {
        // Ascending on listOrder: the smallest position comes first. Pair this with a courseId
        // ordering to sort positions within each course.
        return orderBy(schema.listOrder.orderInAscending());
    }

    // ORDER BY ... listOrder DESC, ...
    public Note_Selector orderByListOrderDesc() {
        return orderBy(schema.listOrder.orderInDescending());
    }

    // ORDER BY ... uploadTriggerAt ASC, ...
    public Note_Selector orderByUploadTriggerAtAsc() {
        // Sorts on the serialized trigger time, so the caveat on the uploadTriggerAt comparisons
        // applies here too: result order matches time order only as far as the serialized values
        // sort that way.
        return orderBy(schema.uploadTriggerAt.orderInAscending());
    }

    // ORDER BY ... uploadTriggerAt DESC, ...
    public Note_Selector orderByUploadTriggerAtDesc() {
        return orderBy(schema.uploadTriggerAt.orderInDescending());
    }

    // ORDER BY ... id ASC, ...
    public Note_Selector orderByIdAsc() {
        // Ascending id. When no other ordering is added, this gives a deterministic result order.
        return orderBy(schema.id.orderInAscending());
    }

    // ORDER BY ... id DESC, ...
    public Note_Selector orderByIdDesc() {
        return orderBy(schema.id.orderInDescending());
    }

    // SELECT MIN(serverId) FROM ... WHERE ...
    @Nullable
    public Long minByServerId() {
        // executeWithColumns runs the query with only the MIN expression as its column, under the
        // current WHERE conditions. An aggregate without GROUP BY yields exactly one row, so
        // moveToFirst lands on it even when no row matches.
        Cursor cursor = executeWithColumns(schema.serverId.buildCallExpr("MIN"));
        try {
            cursor.moveToFirst();
            // MIN over no rows, or over only NULLs, gives SQL NULL, which becomes a Java null.
            // Otherwise the column's own getFromCursor reads index 0, the only result column.
            return cursor.isNull(0) ? null : schema.serverId.getFromCursor(conn, cursor, 0);
        } finally {
            // Closing in finally releases the cursor even when reading the value throws.
            cursor.close();
        }
    }

    // SELECT MAX(serverId) FROM ... WHERE ...
    @Nullable
    public Long maxByServerId() {
        Cursor cursor = executeWithColumns(schema.serverId.buildCallExpr("MAX"));
        try {
            cursor.moveToFirst();
            // MAX follows the same null rule. On an empty selection it returns null, not 0, so a
            // caller must check for null before doing arithmetic with the result.
            return cursor.isNull(0) ? null : schema.serverId.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    // SELECT SUM(serverId) FROM ... WHERE ...
    @Nullable
    public Long sumByServerId() {
        Cursor cursor = executeWithColumns(schema.serverId.buildCallExpr("SUM"));
        try {
            cursor.moveToFirst();
            // SUM is read with getLong directly rather than through the column's getFromCursor.
            // Rows with serverId 2, 3 and 5 give 10, and no matching rows give null rather than 0.
            return cursor.isNull(0) ? null : cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    // SELECT AVG(serverId) FROM ... WHERE ...
    @Nullable
    public Double avgByServerId() {
        Cursor cursor = executeWithColumns(schema.serverId.buildCallExpr("AVG"));
        try {
            cursor.moveToFirst();
            // AVG is read as a double, so integer columns can yield fractions: serverIds 1 and 2
            // give 1.5.
            return cursor.isNull(0) ? null : cursor.getDouble(0);
        } finally {
            cursor.close();
        }
    }

    // SELECT MIN(remoteId) FROM ... WHERE ...
    @Nullable
    public Long minByRemoteId() {
        Cursor cursor = executeWithColumns(schema.remoteId.buildCallExpr("MIN"));
        try {
            cursor.moveToFirst();
            // remoteId aggregates use the same single-row cursor handling as the serverId ones,
            // including the null result when the selection is empty.
            return cursor.isNull(0) ? null : schema.remoteId.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    // SELECT MAX(remoteId) FROM ... WHERE ...
    @Nullable
    public Long maxByRemoteId() {
        Cursor cursor = executeWithColumns(schema.remoteId.buildCallExpr("MAX"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : schema.remoteId.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    // SELECT SUM(remoteId) FROM ... WHERE ...
    @Nullable
    public Long sumByRemoteId() {
        Cursor cursor = executeWithColumns(schema.remoteId.buildCallExpr("SUM"));
        try {
            cursor.moveToFirst();
            // A remote id sum is read as a long. Over rows 10, 20 and 30 it returns 60.
            return cursor.isNull(0) ? null : cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    // SELECT AVG(remoteId) FROM ... WHERE ...
    @Nullable
    public Double avgByRemoteId() {
        Cursor cursor = executeWithColumns(schema.remoteId.buildCallExpr("AVG"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : cursor.getDouble(0);
        } finally {
            cursor.close();
        }
    }

    // SELECT MIN(userId) FROM ... WHERE ...
    @Nullable
    public Long minByUserId() {
        Cursor cursor = executeWithColumns(schema.userId.buildCallExpr("MIN"));
        try {
            cursor.moveToFirst();
            // The smallest userId among the selected rows, read through the column's getFromCursor
            // with the same connection the query used.
            return cursor.isNull(0) ? null : schema.userId.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    // SELECT MAX(userId) FROM ... WHERE ...
    @Nullable
    public Long maxByUserId() {
        Cursor cursor = executeWithColumns(schema.userId.buildCallExpr("MAX"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : schema.userId.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    // SELECT SUM(userId) FROM ... WHERE ...
    @Nullable
    public Long sumByUserId() {
        Cursor cursor = executeWithColumns(schema.userId.buildCallExpr("SUM"));
        try {
            cursor.moveToFirst();
            // Sums the userId values. Because each row adds its id, two rows for user 4 contribute
            // 8.
            return cursor.isNull(0) ? null : cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    // SELECT AVG(userId) FROM ... WHERE ...
    @Nullable
    public Double avgByUserId() {
        Cursor cursor = executeWithColumns(schema.userId.buildCallExpr("AVG"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : cursor.getDouble(0);
        } finally {
            cursor.close();
        }
    }

    // SELECT MIN(courseId) FROM ... WHERE ...
    @Nullable
    public Long minByCourseId() {
        Cursor cursor = executeWithColumns(schema.courseId.buildCallExpr("MIN"));
        try {
            cursor.moveToFirst();
            // The smallest courseId among the selected rows, or null when the selection is empty.
            return cursor.isNull(0) ? null : schema.courseId.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    // SELECT MAX(courseId) FROM ... WHERE ...
    @Nullable
    public Long maxByCourseId() {
        Cursor cursor = executeWithColumns(schema.courseId.buildCallExpr("MAX"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : schema.courseId.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    // SELECT SUM(courseId) FROM ... WHERE ...
    @Nullable
    public Long sumByCourseId() {
        Cursor cursor = executeWithColumns(schema.courseId.buildCallExpr("SUM"));
        try {
            cursor.moveToFirst();
            // SUM of courseId, read as a long. Three rows for course 2 give 6.
            return cursor.isNull(0) ? null : cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    // SELECT AVG(courseId) FROM ... WHERE ...
    @Nullable
    public Double avgByCourseId() {
        Cursor cursor = executeWithColumns(schema.courseId.buildCallExpr("AVG"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : cursor.getDouble(0);
        } finally {
            cursor.close();
        }
    }

    // SELECT MIN(listOrder) FROM ... WHERE ...
    @Nullable
    public Long minByListOrder() {
        Cursor cursor = executeWithColumns(schema.listOrder.buildCallExpr("MIN"));
        try {
            cursor.moveToFirst();
            // The lowest listOrder among the selected rows. Filter by courseId first to get the
            // lowest position within one course.
            return cursor.isNull(0) ? null : schema.listOrder.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    // SELECT MAX(listOrder) FROM ... WHERE ...
    @Nullable
    public Long maxByListOrder() {
        Cursor cursor = executeWithColumns(schema.listOrder.buildCallExpr("MAX"));
        try {
            cursor.moveToFirst();
            // The highest listOrder. On an empty selection it returns null, so code computing a
            // following position must handle null before adding 1.
            return cursor.isNull(0) ? null : schema.listOrder.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    // SELECT SUM(listOrder) FROM ... WHERE ...
    @Nullable
    public Long sumByListOrder() {
        Cursor cursor = executeWithColumns(schema.listOrder.buildCallExpr("SUM"));
        try {
            cursor.moveToFirst();
            return cursor.isNull(0) ? null : cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    // SELECT AVG(listOrder) FROM ... WHERE ...
    @Nullable
    public Double avgByListOrder() {
        Cursor cursor = executeWithColumns(schema.listOrder.buildCallExpr("AVG"));
        try {
            cursor.moveToFirst();
            // The mean position. Positions 0, 1, 2 and 3 give 1.5.
            return cursor.isNull(0) ? null : cursor.getDouble(0);
        } finally {
            cursor.close();
        }
    }

    // SELECT MIN(version) FROM ... WHERE ...
    @Nullable
    public Long minByVersion() {
        Cursor cursor = executeWithColumns(schema.version.buildCallExpr("MIN"));
        try {
            cursor.moveToFirst();
            // version has only aggregates here, no filters, but they are built the same way: the
            // MIN expression comes from schema.version and the result is read with its
            // getFromCursor.
            return cursor.isNull(0) ? null : schema.version.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    // SELECT MAX(version) FROM ... WHERE ...
    @Nullable
    public Long maxByVersion() {
        Cursor cursor = executeWithColumns(schema.version.buildCallExpr("MAX"));
        try {
            cursor.moveToFirst();
            // The largest version among the selected rows, or null when none match. For example,
            // versions 1, 3 and 2 give 3.
            return cursor.isNull(0) ? null : schema.version.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    // SELECT SUM(version) FROM ... WHERE ...
    @Nullable
    public Long sumByVersion() {
        Cursor cursor = executeWithColumns(schema.version.buildCallExpr("SUM"));
        try {
            cursor.moveToFirst();
            // Adds the version values as a long. Versions 1, 3 and 2 give 6.
            return cursor.isNull(0) ? null : cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    // SELECT AVG(version) FROM ... WHERE ...
    @Nullable
    public Double avgByVersion() {
        Cursor cursor = executeWithColumns(schema.version.buildCallExpr("AVG"));
        try {
            cursor.moveToFirst();
            // Versions 1, 3 and 2 average to 2.0. The result is always a Double, even when the
            // mean is whole.
            return cursor.isNull(0) ? null : cursor.getDouble(0);
        } finally {
            cursor.close();
        }
    }

    // SELECT MIN(byteLength) FROM ... WHERE ...
    @Nullable
    public Long minByByteLength() {
        Cursor cursor = executeWithColumns(schema.byteLength.buildCallExpr("MIN"));
        try {
            cursor.moveToFirst();
            // The smallest byteLength, read through the column's own getFromCursor rather than a
            // plain getLong, like the other MIN and MAX methods.
            return cursor.isNull(0) ? null : schema.byteLength.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    // SELECT MAX(byteLength) FROM ... WHERE ...
    @Nullable
    public Long maxByByteLength() {
        Cursor cursor = executeWithColumns(schema.byteLength.buildCallExpr("MAX"));
        try {
            cursor.moveToFirst();
            // The largest byteLength among the selected rows. Lengths 100, 250 and 650 give 650.
            return cursor.isNull(0) ? null : schema.byteLength.getFromCursor(conn, cursor, 0);
        } finally {
            cursor.close();
        }
    }

    // SELECT SUM(byteLength) FROM ... WHERE ...
    @Nullable
    public Long sumByByteLength() {
        Cursor cursor = executeWithColumns(schema.byteLength.buildCallExpr("SUM"));
        try {
            cursor.moveToFirst();
            // The total byte length of the selected rows. Lengths 100, 250 and 650 give 1000, and
            // an empty selection gives null.
            return cursor.isNull(0) ? null : cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    // SELECT AVG(byteLength) FROM ... WHERE ...
    @Nullable
    public Double avgByByteLength() {
        Cursor cursor = executeWithColumns(schema.byteLength.buildCallExpr("AVG"));
        try {
            cursor.moveToFirst();
            // Lengths 100, 250 and 650 average to about 333.33. The result is read with getDouble,
            // so the fraction is kept.
            return cursor.isNull(0) ? null : cursor.getDouble(0);
        } finally {
            cursor.close();
        }
    }

}
