/*
 * Builds an SQL UPDATE over DocumentThumbnail rows with the Orma library. Value methods put new
 * column values into the inherited contents map, and condition methods add filters through the
 * inherited where, in and whereBetween helpers. Every method returns this same builder, so
 * assignments and filters can be chained in any order before the update runs. The schema field is
 * fixed at construction and supplies the column object each filter names. Timestamps go through
 * TypeAdapters.serializeSqlTimestamp both when assigned and when compared, so both sides use the
 * same String form.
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

public class DocumentThumbnail_Updater extends Updater<tv.dratenix.loilonote.db2.core.DocumentThumbnail, DocumentThumbnail_Updater> {
  /**
   * Column objects used by every filter method; final and set once, so all filters on one builder
   * refer to the same schema instance.
   */
  final DocumentThumbnail_Schema schema;

  /**
   * Starts from a bare connection, with the schema passed in explicitly rather than taken from a
   * relation.
   */
  public DocumentThumbnail_Updater(@NonNull OrmaConnection conn,
      @NonNull DocumentThumbnail_Schema schema) {
    super(conn);
    this.schema = schema;
  }

  /**
   * Starts from an existing relation and reads the schema from it, so the filters added here name
   * the same column objects that the relation uses.
   */
  public DocumentThumbnail_Updater(@NonNull DocumentThumbnail_Relation relation) {
    super(relation);
    this.schema = relation.getSchema();
  }

  /**
   * Returns the associated schema object, which can be used for querying.
   */
  @Override
  @NonNull
  public DocumentThumbnail_Schema getSchema() {
    return schema;
  }

  /**
   * The map keys include backticks, so each key is the quoted column name; the text must match the
   * table's column name exactly for the assignment to reach the right column.
   */
  public DocumentThumbnail_Updater serverId(long value) {
    contents.put("`serverId`", value);
    return this;
  }

  public DocumentThumbnail_Updater remoteId(long value) {
    contents.put("`remoteId`", value);
    return this;
  }

  public DocumentThumbnail_Updater pageIndex(int value) {
    contents.put("`pageIndex`", value);
    return this;
  }

  public DocumentThumbnail_Updater sizeType(@NonNull String value) {
    contents.put("`sizeType`", value);
    return this;
  }

  public DocumentThumbnail_Updater fileExtension(@NonNull String value) {
    contents.put("`fileExtension`", value);
    return this;
  }

  public DocumentThumbnail_Updater generation(long value) {
    contents.put("`generation`", value);
    return this;
  }

  public DocumentThumbnail_Updater byteLength(long value) {
    contents.put("`byteLength`", value);
    return this;
  }

  public DocumentThumbnail_Updater createdAt(@NonNull Timestamp value) {
    // The Timestamp is not stored as given: it is converted to serializeSqlTimestamp's String form
    // before it goes into the map.
    contents.put("`createdAt`", TypeAdapters.serializeSqlTimestamp(value));
    return this;
  }

  public DocumentThumbnail_Updater lastAccessedAt(@NonNull Timestamp value) {
    // Written in the same serialized form that lastAccessedAtEq and the other lastAccessedAt
    // filters below produce, so a row updated here with a given Timestamp can later be matched by
    // filtering on that same Timestamp.
    contents.put("`lastAccessedAt`", TypeAdapters.serializeSqlTimestamp(value));
    return this;
  }

  public DocumentThumbnail_Updater serverIdEq(long value) {
    // Filters pass the schema's column object, not a string key. The operator text goes straight
    // to the base where, so Eq, NotEq, Lt, Le, Gt and Ge differ only in that string.
    return where(schema.serverId, "=", value);
  }

  public DocumentThumbnail_Updater serverIdNotEq(long value) {
    return where(schema.serverId, "<>", value);
  }

  public DocumentThumbnail_Updater serverIdIn(@NonNull Collection<Long> values) {
    // The boolean picks the negation: false gives IN here, and the NotIn twin passes true for NOT
    // IN.
    return in(false, schema.serverId, values);
  }

  public DocumentThumbnail_Updater serverIdNotIn(@NonNull Collection<Long> values) {
    return in(true, schema.serverId, values);
  }

  /**
   * The varargs forms wrap the array with Arrays.asList and call the Collection overload, so a
   * change to the Collection version also changes these. Being final, they can't be overridden
   * separately.
   */
  public final DocumentThumbnail_Updater serverIdIn(@NonNull Long... values) {
    return serverIdIn(Arrays.asList(values));
  }

  public final DocumentThumbnail_Updater serverIdNotIn(@NonNull Long... values) {
    return serverIdNotIn(Arrays.asList(values));
  }

  public DocumentThumbnail_Updater serverIdLt(long value) {
    return where(schema.serverId, "<", value);
  }

  public DocumentThumbnail_Updater serverIdLe(long value) {
    return where(schema.serverId, "<=", value);
  }

  public DocumentThumbnail_Updater serverIdGt(long value) {
    return where(schema.serverId, ">", value);
  }

  public DocumentThumbnail_Updater serverIdGe(long value) {
    return where(schema.serverId, ">=", value);
  }

  public DocumentThumbnail_Updater serverIdBetween(long min, long max) {
    // min and max go to whereBetween in the order given, with no check here that min does not
    // exceed max.
    return whereBetween(schema.serverId, min, max);
  }

  public DocumentThumbnail_Updater remoteIdEq(long value) {
    return where(schema.remoteId, "=", value);
  }

  public DocumentThumbnail_Updater remoteIdNotEq(long value) {
    return where(schema.remoteId, "<>", value);
  }

  public DocumentThumbnail_Updater remoteIdIn(@NonNull Collection<Long> values) {
    return in(false, schema.remoteId, values);
  }

  public DocumentThumbnail_Updater remoteIdNotIn(@NonNull Collection<Long> values) {
    return in(true, schema.remoteId, values);
  }

  public final DocumentThumbnail_Updater remoteIdIn(@NonNull Long... values) {
    return remoteIdIn(Arrays.asList(values));
  }

  public final DocumentThumbnail_Updater remoteIdNotIn(@NonNull Long... values) {
    return remoteIdNotIn(Arrays.asList(values));
  }

  public DocumentThumbnail_Updater remoteIdLt(long value) {
    return where(schema.remoteId, "<", value);
  }

  public DocumentThumbnail_Updater remoteIdLe(long value) {
    return where(schema.remoteId, "<=", value);
  }

  public DocumentThumbnail_Updater remoteIdGt(long value) {
    return where(schema.remoteId, ">", value);
  }

  public DocumentThumbnail_Updater remoteIdGe(long value) {
    return where(schema.remoteId, ">=", value);
  }

  public DocumentThumbnail_Updater remoteIdBetween(long min, long max) {
    return whereBetween(schema.remoteId, min, max);
  }

  /**
   * pageIndex filters take int and Collection<Integer>, while the id-like columns above and below
   * take long.
   */
  public DocumentThumbnail_Updater pageIndexEq(int value) {
    return where(schema.pageIndex, "=", value);
  }

  public DocumentThumbnail_Updater pageIndexNotEq(int value) {
    return where(schema.pageIndex, "<>", value);
  }

  public DocumentThumbnail_Updater pageIndexIn(@NonNull Collection<Integer> values) {
    return in(false, schema.pageIndex, values);
  }

  public DocumentThumbnail_Updater pageIndexNotIn(@NonNull Collection<Integer> values) {
    return in(true, schema.pageIndex, values);
  }

  public final DocumentThumbnail_Updater pageIndexIn(@NonNull Integer... values) {
    return pageIndexIn(Arrays.asList(values));
  }

  public final DocumentThumbnail_Updater pageIndexNotIn(@NonNull Integer... values) {
    return pageIndexNotIn(Arrays.asList(values));
  }

  public DocumentThumbnail_Updater pageIndexLt(int value) {
    return where(schema.pageIndex, "<", value);
  }

  public DocumentThumbnail_Updater pageIndexLe(int value) {
    return where(schema.pageIndex, "<=", value);
  }

  public DocumentThumbnail_Updater pageIndexGt(int value) {
    return where(schema.pageIndex, ">", value);
  }

  public DocumentThumbnail_Updater pageIndexGe(int value) {
    return where(schema.pageIndex, ">=", value);
  }

  public DocumentThumbnail_Updater pageIndexBetween(int min, int max) {
    return whereBetween(schema.pageIndex, min, max);
  }

  public DocumentThumbnail_Updater lastAccessedAtEq(@NonNull Timestamp value) {
    // The comparison uses the serialized String, not the Timestamp, so Lt, Le, Gt and Ge order
    // rows by that serialized form.
    return where(schema.lastAccessedAt, "=", TypeAdapters.serializeSqlTimestamp(value));
  }

  public DocumentThumbnail_Updater lastAccessedAtNotEq(@NonNull Timestamp value) {
    return where(schema.lastAccessedAt, "<>", TypeAdapters.serializeSqlTimestamp(value));
  }

  public DocumentThumbnail_Updater lastAccessedAtIn(@NonNull Collection<Timestamp> values) {
    // The Func1 serializes each element before the IN list is built, so every element has the same
    // form that Eq compares against.
    return in(false, schema.lastAccessedAt, values, new Func1<Timestamp, String>() {
      @Override
      public String call(Timestamp value) {
        return TypeAdapters.serializeSqlTimestamp(value);
      }
    });
  }

  public DocumentThumbnail_Updater lastAccessedAtNotIn(@NonNull Collection<Timestamp> values) {
    return in(true, schema.lastAccessedAt, values, new Func1<Timestamp, String>() {
      @Override
      public String call(Timestamp value) {
        return TypeAdapters.serializeSqlTimestamp(value);
      }
    });
  }

  public final DocumentThumbnail_Updater lastAccessedAtIn(@NonNull Timestamp... values) {
    return lastAccessedAtIn(Arrays.asList(values));
  }

  public final DocumentThumbnail_Updater lastAccessedAtNotIn(@NonNull Timestamp... values) {
    return lastAccessedAtNotIn(Arrays.asList(values));
  }

  public DocumentThumbnail_Updater lastAccessedAtLt(@NonNull Timestamp value) {
    return where(schema.lastAccessedAt, "<", TypeAdapters.serializeSqlTimestamp(value));
  }

  public DocumentThumbnail_Updater lastAccessedAtLe(@NonNull Timestamp value) {
    return where(schema.lastAccessedAt, "<=", TypeAdapters.serializeSqlTimestamp(value));
  }

  public DocumentThumbnail_Updater lastAccessedAtGt(@NonNull Timestamp value) {
    return where(schema.lastAccessedAt, ">", TypeAdapters.serializeSqlTimestamp(value));
  }

  public DocumentThumbnail_Updater lastAccessedAtGe(@NonNull Timestamp value) {
    return where(schema.lastAccessedAt, ">=", TypeAdapters.serializeSqlTimestamp(value));
  }

  /**
   * There is no id setter in this builder, so the row key can select rows for update but can't be
   * changed through it.
   */
  public DocumentThumbnail_Updater idEq(long value) {
    return where(schema.id, "=", value);
  }

  public DocumentThumbnail_Updater idNotEq(long value) {
    return where(schema.id, "<>", value);
  }

  public DocumentThumbnail_Updater idIn(@NonNull Collection<Long> values) {
    return in(false, schema.id, values);
  }

  public DocumentThumbnail_Updater idNotIn(@NonNull Collection<Long> values) {
    return in(true, schema.id, values);
  }

  public final DocumentThumbnail_Updater idIn(@NonNull Long... values) {
    return idIn(Arrays.asList(values));
  }

  public final DocumentThumbnail_Updater idNotIn(@NonNull Long... values) {
    return idNotIn(Arrays.asList(values));
  }

  public DocumentThumbnail_Updater idLt(long value) {
    return where(schema.id, "<", value);
  }

  public DocumentThumbnail_Updater idLe(long value) {
    return where(schema.id, "<=", value);
  }

  public DocumentThumbnail_Updater idGt(long value) {
    return where(schema.id, ">", value);
  }

  public DocumentThumbnail_Updater idGe(long value) {
    return where(schema.id, ">=", value);
  }

  public DocumentThumbnail_Updater idBetween(long min, long max) {
    return whereBetween(schema.id, min, max);
  }
}
