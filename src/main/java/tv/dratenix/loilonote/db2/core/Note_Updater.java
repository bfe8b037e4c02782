/*
 * Builds one UPDATE over Note rows through chained calls. The setter methods record a new value
 * for one backtick-quoted column in the inherited contents. The condition methods add WHERE terms
 * on the schema's columns through the inherited where, in and whereBetween helpers. Timestamp
 * values go through TypeAdapters.serializeSqlTimestamp both when set and when compared, so the two
 * sides use the same stored form. Values and conditions build up on the same instance; these
 * methods only record them and issue no SQL themselves.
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

public class Note_Updater extends Updater<Note, Note_Updater> {
  /**
   * Column objects that every condition method names. It is fixed at construction, either passed
   * in directly or read from the relation, and it never changes afterwards.
   */
  final Note_Schema schema;

  /**
   * Builds an updater from a bare connection. The schema has to be supplied here, because the
   * connection gives this class no other source of column objects.
   */
  public Note_Updater(OrmaConnection conn, Note_Schema schema) {
    super(conn);
    this.schema = schema;
  }

  /**
   * Builds an updater from a relation. The schema is read from that same relation, so the column
   * objects used in conditions belong to the same table the relation describes.
   */
  public Note_Updater(Note_Relation relation) {
    super(relation);
    this.schema = relation.getSchema();
  }

  @Override
  @NonNull
  public Note_Schema getSchema() {
    return schema;
  }

  /**
   * Each setter from here through lastAccessedAt puts its value under the column name wrapped in
   * backticks, which quotes it as an SQL identifier. It then returns this, so a chain like
   * serverId(1).title("a") records both columns on one updater.
   */
  public Note_Updater serverId(long serverId) {
      contents.put("`serverId`", serverId);
      return this;
  }

  public Note_Updater remoteId(long remoteId) {
      contents.put("`remoteId`", remoteId);
      return this;
  }

  public Note_Updater userId(long userId) {
      contents.put("`userId`", userId);
      return this;
  }

  public Note_Updater courseId(long courseId) {
      contents.put("`courseId`", courseId);
      return this;
  }

  public Note_Updater title(@NonNull String title) {
      contents.put("`title`", title);
      return this;
  }

  public Note_Updater listOrder(long listOrder) {
      contents.put("`listOrder`", listOrder);
      return this;
  }

  public Note_Updater version(long version) {
      contents.put("`version`", version);
      return this;
  }

  /**
   * The boolean is put into contents as is; how it is turned into a column value is left to the
   * storage layer.
   */
  public Note_Updater edited(boolean edited) {
      contents.put("`edited`", edited);
      return this;
  }

  /**
   * Timestamps are stored as the output of TypeAdapters.serializeSqlTimestamp, not as the
   * Timestamp object. Any condition on such a column must serialize its argument the same way, as
   * the uploadTriggerAt conditions below do.
   */
  public Note_Updater editAt(@NonNull Timestamp editAt) {
      contents.put("`editAt`", TypeAdapters.serializeSqlTimestamp(editAt));
      return this;
  }

  public Note_Updater uploadRequested(boolean uploadRequested) {
      contents.put("`uploadRequested`", uploadRequested);
      return this;
  }

  public Note_Updater uploadRequestAt(@NonNull Timestamp uploadRequestAt) {
      contents.put("`uploadRequestAt`", TypeAdapters.serializeSqlTimestamp(uploadRequestAt));
      return this;
  }

  public Note_Updater uploadTriggerAt(@NonNull Timestamp uploadTriggerAt) {
      contents.put("`uploadTriggerAt`", TypeAdapters.serializeSqlTimestamp(uploadTriggerAt));
      return this;
  }

  public Note_Updater uploadingAt(@NonNull Timestamp uploadingAt) {
      contents.put("`uploadingAt`", TypeAdapters.serializeSqlTimestamp(uploadingAt));
      return this;
  }

  public Note_Updater conflicted(boolean conflicted) {
      contents.put("`conflicted`", conflicted);
      return this;
  }

  public Note_Updater deleting(boolean deleting) {
      contents.put("`deleting`", deleting);
      return this;
  }

  public Note_Updater missing(boolean missing) {
      contents.put("`missing`", missing);
      return this;
  }

  public Note_Updater byteLength(long byteLength) {
      contents.put("`byteLength`", byteLength);
      return this;
  }

  public Note_Updater createdAt(@NonNull Timestamp createdAt) {
      contents.put("`createdAt`", TypeAdapters.serializeSqlTimestamp(createdAt));
      return this;
  }

  public Note_Updater lastAccessedAt(@NonNull Timestamp lastAccessedAt) {
      contents.put("`lastAccessedAt`", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
      return this;
  }

  /**
   * Condition methods from here on each add one WHERE term on a single schema column, with the
   * operator string given. Successive calls add further terms to the same updater, so
   * serverIdEq(5).userIdEq(7) carries two terms.
   */
  public Note_Updater serverIdEq(long serverId) {
      return where(schema.serverId, "=", serverId);
  }

  public Note_Updater serverIdNotEq(long serverId) {
      return where(schema.serverId, "<>", serverId);
  }

  /**
   * The first argument of in selects the form: false here and true in the matching NotIn method.
   * The pairing shows that false builds IN and true builds NOT IN.
   */
  public Note_Updater serverIdIn(@NonNull Collection<Long> serverId) {
      return in(false, schema.serverId, serverId);
  }

  public Note_Updater serverIdNotIn(@NonNull Collection<Long> serverId) {
      return in(true, schema.serverId, serverId);
  }

  /**
   * The varargs overload wraps the array with Arrays.asList, which gives a fixed-size view backed
   * by the array, and then delegates to the Collection form. Calling serverIdIn() with no
   * arguments passes an empty list on to in.
   */
  public final Note_Updater serverIdIn(@NonNull Long... serverId) {
      return serverIdIn(Arrays.asList(serverId));
  }

  public final Note_Updater serverIdNotIn(@NonNull Long... serverId) {
      return serverIdNotIn(Arrays.asList(serverId));
  }

  public Note_Updater serverIdLt(long serverId) {
      return where(schema.serverId, "<", serverId);
  }

  public Note_Updater serverIdLe(long serverId) {
      return where(schema.serverId, "<=", serverId);
  }

  public Note_Updater serverIdGt(long serverId) {
      return where(schema.serverId, ">", serverId);
  }

  public Note_Updater serverIdGe(long serverId) {
      return where(schema.serverId, ">=", serverId);
  }

  /**
   * The lower bound is passed first and the upper second. With SQL's inclusive BETWEEN,
   * serverIdBetween(10, 20) matches 10, 20 and every value between, while serverIdBetween(20, 10)
   * matches nothing.
   */
  public Note_Updater serverIdBetween(long lower, long upper) {
      return whereBetween(schema.serverId, lower, upper);
  }

  public Note_Updater remoteIdEq(long remoteId) {
      return where(schema.remoteId, "=", remoteId);
  }

  public Note_Updater remoteIdNotEq(long remoteId) {
      return where(schema.remoteId, "<>", remoteId);
  }

  public Note_Updater remoteIdIn(@NonNull Collection<Long> remoteId) {
      return in(false, schema.remoteId, remoteId);
  }

  public Note_Updater remoteIdNotIn(@NonNull Collection<Long> remoteId) {
      return in(true, schema.remoteId, remoteId);
  }

  public final Note_Updater remoteIdIn(@NonNull Long... remoteId) {
      return remoteIdIn(Arrays.asList(remoteId));
  }

  public final Note_Updater remoteIdNotIn(@NonNull Long... remoteId) {
      return remoteIdNotIn(Arrays.asList(remoteId));
  }

  public Note_Updater remoteIdLt(long remoteId) {
      return where(schema.remoteId, "<", remoteId);
  }

  public Note_Updater remoteIdLe(long remoteId) {
      return where(schema.remoteId, "<=", remoteId);
  }

  public Note_Updater remoteIdGt(long remoteId) {
      return where(schema.remoteId, ">", remoteId);
  }

  public Note_Updater remoteIdGe(long remoteId) {
      return where(schema.remoteId, ">=", remoteId);
  }

  public Note_Updater remoteIdBetween(long lower, long upper) {
      return whereBetween(schema.remoteId, lower, upper);
  }

  public Note_Updater userIdEq(long userId) {
      return where(schema.userId, "=", userId);
  }

  public Note_Updater userIdNotEq(long userId) {
      return where(schema.userId, "<>", userId);
  }

  public Note_Updater userIdIn(@NonNull Collection<Long> userId) {
      return in(false, schema.userId, userId);
  }

  public Note_Updater userIdNotIn(@NonNull Collection<Long> userId) {
      return in(true, schema.userId, userId);
  }

  public final Note_Updater userIdIn(@NonNull Long... userId) {
      return userIdIn(Arrays.asList(userId));
  }

  public final Note_Updater userIdNotIn(@NonNull Long... userId) {
      return userIdNotIn(Arrays.asList(userId));
  }

  public Note_Updater userIdLt(long userId) {
      return where(schema.userId, "<", userId);
  }

  public Note_Updater userIdLe(long userId) {
      return where(schema.userId, "<=", userId);
  }

  public Note_Updater userIdGt(long userId) {
      return where(schema.userId, ">", userId);
  }

  public Note_Updater userIdGe(long userId) {
      return where(schema.userId, ">=", userId);
  }

  public Note_Updater userIdBetween(long lower, long upper) {
      return whereBetween(schema.userId, lower, upper);
  }

  public Note_Updater courseIdEq(long courseId) {
      return where(schema.courseId, "=", courseId);
  }

  public Note_Updater courseIdNotEq(long courseId) {
      return where(schema.courseId, "<>", courseId);
  }

  public Note_Updater courseIdIn(@NonNull Collection<Long> courseId) {
      return in(false, schema.courseId, courseId);
  }

  public Note_Updater courseIdNotIn(@NonNull Collection<Long> courseId) {
      return in(true, schema.courseId, courseId);
  }

  public final Note_Updater courseIdIn(@NonNull Long... courseId) {
      return courseIdIn(Arrays.asList(courseId));
  }

  public final Note_Updater courseIdNotIn(@NonNull Long... courseId) {
      return courseIdNotIn(Arrays.asList(courseId));
  }

  public Note_Updater courseIdLt(long courseId) {
      return where(schema.courseId, "<", courseId);
  }

  public Note_Updater courseIdLe(long courseId) {
      return where(schema.courseId, "<=", courseId);
  }

  public Note_Updater courseIdGt(long courseId) {
      return where(schema.courseId, ">", courseId);
  }

  public Note_Updater courseIdGe(long courseId) {
      return where(schema.courseId, ">=", courseId);
  }

  public Note_Updater courseIdBetween(long lower, long upper) {
      return whereBetween(schema.courseId, lower, upper);
  }

  public Note_Updater listOrderEq(long listOrder) {
      return where(schema.listOrder, "=", listOrder);
  }

  public Note_Updater listOrderNotEq(long listOrder) {
      return where(schema.listOrder, "<>", listOrder);
  }

  public Note_Updater listOrderIn(@NonNull Collection<Long> listOrder) {
      return in(false, schema.listOrder, listOrder);
  }

  public Note_Updater listOrderNotIn(@NonNull Collection<Long> listOrder) {
      return in(true, schema.listOrder, listOrder);
  }

  public final Note_Updater listOrderIn(@NonNull Long... listOrder) {
      return listOrderIn(Arrays.asList(listOrder));
  }

  public final Note_Updater listOrderNotIn(@NonNull Long... listOrder) {
      return listOrderNotIn(Arrays.asList(listOrder));
  }

  public Note_Updater listOrderLt(long listOrder) {
      return where(schema.listOrder, "<", listOrder);
  }

  public Note_Updater listOrderLe(long listOrder) {
      return where(schema.listOrder, "<=", listOrder);
  }

  public Note_Updater listOrderGt(long listOrder) {
      return where(schema.listOrder, ">", listOrder);
  }

  public Note_Updater listOrderGe(long listOrder) {
      return where(schema.listOrder, ">=", listOrder);
  }

  public Note_Updater listOrderBetween(long lower, long upper) {
      return whereBetween(schema.listOrder, lower, upper);
  }

  /**
   * Among the Timestamp columns, only uploadTriggerAt gets conditions in this class. The argument
   * is serialized first so that the value compared has the same form that the uploadTriggerAt
   * setter stores.
   */
  public Note_Updater uploadTriggerAtEq(@NonNull Timestamp uploadTriggerAt) {
      return where(schema.uploadTriggerAt, "=", TypeAdapters.serializeSqlTimestamp(uploadTriggerAt));
  }

  public Note_Updater uploadTriggerAtNotEq(@NonNull Timestamp uploadTriggerAt) {
      return where(schema.uploadTriggerAt, "<>", TypeAdapters.serializeSqlTimestamp(uploadTriggerAt));
  }

  public Note_Updater uploadTriggerAtIn(@NonNull Collection<Timestamp> uploadTriggerAt) {
      // The Func1 converts each Timestamp in the collection to its serialized String before it
      // joins the IN list. Without it, raw Timestamp objects would be compared with stored
      // serialized values.
      return in(false, schema.uploadTriggerAt, uploadTriggerAt, new Func1<Timestamp, String>() {

          @Override
          public String call(Timestamp v) {
            return TypeAdapters.serializeSqlTimestamp(v);
          }
      });
  }

  public Note_Updater uploadTriggerAtNotIn(@NonNull Collection<Timestamp> uploadTriggerAt) {
      return in(true, schema.uploadTriggerAt, uploadTriggerAt, new Func1<Timestamp, String>() {

          @Override
          public String call(Timestamp v) {
            return TypeAdapters.serializeSqlTimestamp(v);
          }
      });
  }

  /**
   * The Timestamp... parameter is converted with Arrays.asList and handed to the Collection form.
   * Each element is therefore serialized by the same Func1 as above.
   */
  public final Note_Updater uploadTriggerAtIn(@NonNull Timestamp... uploadTriggerAt) {
      return uploadTriggerAtIn(Arrays.asList(uploadTriggerAt));
  }

  public final Note_Updater uploadTriggerAtNotIn(@NonNull Timestamp... uploadTriggerAt) {
      return uploadTriggerAtNotIn(Arrays.asList(uploadTriggerAt));
  }

  /**
   * Lt, Le, Gt and Ge compare serialized values. The resulting order is the one the database
   * applies to the serialized form, so it matches time order only if serialization preserves that
   * order.
   */
  public Note_Updater uploadTriggerAtLt(@NonNull Timestamp uploadTriggerAt) {
    return where(schema.uploadTriggerAt, "<", TypeAdapters.serializeSqlTimestamp(uploadTriggerAt));
  }

  public Note_Updater uploadTriggerAtLe(@NonNull Timestamp uploadTriggerAt) {
    return where(schema.uploadTriggerAt, "<=", TypeAdapters.serializeSqlTimestamp(uploadTriggerAt));
  }

  public Note_Updater uploadTriggerAtGt(@NonNull Timestamp uploadTriggerAt) {
    return where(schema.uploadTriggerAt, ">", TypeAdapters.serializeSqlTimestamp(uploadTriggerAt));
  }

  public Note_Updater uploadTriggerAtGe(@NonNull Timestamp uploadTriggerAt) {
    return where(schema.uploadTriggerAt, ">=", TypeAdapters.serializeSqlTimestamp(uploadTriggerAt));
  }

  /**
   * id appears only in conditions; this class offers no setter for it, so an update built through
   * these methods does not assign a new id.
   */
  public Note_Updater idEq(long id) {
      return where(schema.id, "=", id);
  }

  public Note_Updater idNotEq(long id) {
      return where(schema.id, "<>", id);
  }

  public Note_Updater idIn(@NonNull Collection<Long> id) {
      return in(false, schema.id, id);
  }

  public Note_Updater idNotIn(@NonNull Collection<Long> id) {
      return in(true, schema.id, id);
  }

  public final Note_Updater idIn(@NonNull Long... id) {
      return idIn(Arrays.asList(id));
  }

  public final Note_Updater idNotIn(@NonNull Long... id) {
      return idNotIn(Arrays.asList(id));
  }

  public Note_Updater idLt(long id) {
      return where(schema.id, "<", id);
  }

  public Note_Updater idLe(long id) {
      return where(schema.id, "<=", id);
  }

  public Note_Updater idGt(long id) {
      return where(schema.id, ">", id);
  }

  public Note_Updater idGe(long id) {
      return where(schema.id, ">=", id);
  }

  /**
   * idBetween takes the same inclusive, lower-then-upper bounds as serverIdBetween; for example
   * idBetween(1, 3) covers ids 1, 2 and 3.
   */
  public Note_Updater idBetween(long lower, long upper) {
      return whereBetween(schema.id, lower, upper);
  }
}
