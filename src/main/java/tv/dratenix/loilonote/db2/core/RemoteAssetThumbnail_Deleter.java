/*
 * Narrows a DELETE over RemoteAssetThumbnail rows. Each method adds one WHERE term on a schema
 * column through the inherited where, in or whereBetween helpers and returns the deleter, so terms
 * chain on one instance. Unlike an updater, it records no column values; only the conditions
 * select which rows go. lastAccessedAt arguments are serialized with
 * TypeAdapters.serializeSqlTimestamp before comparison so they match the stored form.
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

public class RemoteAssetThumbnail_Deleter extends Deleter<RemoteAssetThumbnail, RemoteAssetThumbnail_Deleter> {
  /**
   * Supplies the column objects for every condition. It is set once in either constructor and not
   * reassigned.
   */
  final RemoteAssetThumbnail_Schema schema;

  /**
   * Builds a deleter from a bare connection plus an explicit schema, since the connection alone
   * provides no column objects here.
   */
  public RemoteAssetThumbnail_Deleter(OrmaConnection conn, RemoteAssetThumbnail_Schema schema) {
    super(conn);
    this.schema = schema;
  }

  /**
   * Reads the schema from the same relation that is handed to the superclass, so conditions name
   * columns of that relation's table.
   */
  public RemoteAssetThumbnail_Deleter(RemoteAssetThumbnail_Relation relation) {
    super(relation);
    this.schema = relation.getSchema();
  }

  @Override
  @NonNull
  public RemoteAssetThumbnail_Schema getSchema() {
    return schema;
  }

  /**
   * Each term added here applies to the same pending delete. Chaining serverIdEq(5).pageIndexEq(0)
   * adds two terms to one deleter rather than building two deletes.
   */
  public RemoteAssetThumbnail_Deleter serverIdEq(long serverId) {
      return where(schema.serverId, "=", serverId);
  }

  public RemoteAssetThumbnail_Deleter serverIdNotEq(long serverId) {
      return where(schema.serverId, "<>", serverId);
  }

  /**
   * in(false, ...) builds the IN form and in(true, ...) in the matching NotIn method builds NOT
   * IN, on the same column.
   */
  public RemoteAssetThumbnail_Deleter serverIdIn(@NonNull Collection<Long> serverId) {
      return in(false, schema.serverId, serverId);
  }

  public RemoteAssetThumbnail_Deleter serverIdNotIn(@NonNull Collection<Long> serverId) {
      return in(true, schema.serverId, serverId);
  }

  /**
   * Arrays.asList wraps the varargs array as a fixed-size list view, and the call then goes
   * through the Collection overload. Calling serverIdIn() with no arguments passes an empty list.
   */
  public final RemoteAssetThumbnail_Deleter serverIdIn(@NonNull Long... serverId) {
      return serverIdIn(Arrays.asList(serverId));
  }

  public final RemoteAssetThumbnail_Deleter serverIdNotIn(@NonNull Long... serverId) {
      return serverIdNotIn(Arrays.asList(serverId));
  }

  public RemoteAssetThumbnail_Deleter serverIdLt(long serverId) {
      return where(schema.serverId, "<", serverId);
  }

  public RemoteAssetThumbnail_Deleter serverIdLe(long serverId) {
      return where(schema.serverId, "<=", serverId);
  }

  public RemoteAssetThumbnail_Deleter serverIdGt(long serverId) {
      return where(schema.serverId, ">", serverId);
  }

  public RemoteAssetThumbnail_Deleter serverIdGe(long serverId) {
      return where(schema.serverId, ">=", serverId);
  }

  public RemoteAssetThumbnail_Deleter serverIdBetween(long lower, long upper) {
      return whereBetween(schema.serverId, lower, upper);
  }

  /**
   * remoteAssetId is a String column, so Lt, Le, Gt and Ge order values the way the database
   * compares text, not numerically. Under plain binary text comparison, "10" sorts before "9". No
   * Between method is offered for this column.
   */
  public RemoteAssetThumbnail_Deleter remoteAssetIdEq(@NonNull String remoteAssetId) {
      return where(schema.remoteAssetId, "=", remoteAssetId);
  }

  public RemoteAssetThumbnail_Deleter remoteAssetIdNotEq(@NonNull String remoteAssetId) {
      return where(schema.remoteAssetId, "<>", remoteAssetId);
  }

  public RemoteAssetThumbnail_Deleter remoteAssetIdIn(@NonNull Collection<String> remoteAssetId) {
      return in(false, schema.remoteAssetId, remoteAssetId);
  }

  public RemoteAssetThumbnail_Deleter remoteAssetIdNotIn(@NonNull Collection<String> remoteAssetId) {
      return in(true, schema.remoteAssetId, remoteAssetId);
  }

  public final RemoteAssetThumbnail_Deleter remoteAssetIdIn(@NonNull String... remoteAssetId) {
      return remoteAssetIdIn(Arrays.asList(remoteAssetId));
  }

  public final RemoteAssetThumbnail_Deleter remoteAssetIdNotIn(@NonNull String... remoteAssetId) {
      return remoteAssetIdNotIn(Arrays.asList(remoteAssetId));
  }

  public RemoteAssetThumbnail_Deleter remoteAssetIdLt(@NonNull String remoteAssetId) {
      return where(schema.remoteAssetId, "<", remoteAssetId);
  }

  public RemoteAssetThumbnail_Deleter remoteAssetIdLe(@NonNull String remoteAssetId) {
      return where(schema.remoteAssetId, "<=", remoteAssetId);
  }

  public RemoteAssetThumbnail_Deleter remoteAssetIdGt(@NonNull String remoteAssetId) {
      return where(schema.remoteAssetId, ">", remoteAssetId);
  }

  public RemoteAssetThumbnail_Deleter remoteAssetIdGe(@NonNull String remoteAssetId) {
      return where(schema.remoteAssetId, ">=", remoteAssetId);
  }

  /**
   * pageIndex takes int for single comparisons; the In and NotIn forms take boxed Integer values
   * instead.
   */
  public RemoteAssetThumbnail_Deleter pageIndexEq(int pageIndex) {
      return where(schema.pageIndex, "=", pageIndex);
  }

  public RemoteAssetThumbnail_Deleter pageIndexNotEq(int pageIndex) {
      return where(schema.pageIndex, "<>", pageIndex);
  }

  public RemoteAssetThumbnail_Deleter pageIndexIn(@NonNull Collection<Integer> pageIndex) {
      return in(false, schema.pageIndex, pageIndex);
  }

  public RemoteAssetThumbnail_Deleter pageIndexNotIn(@NonNull Collection<Integer> pageIndex) {
      return in(true, schema.pageIndex, pageIndex);
  }

  /**
   * The parameter is Integer... rather than int... so that Arrays.asList yields a List<Integer>.
   * With int..., it would yield a one-element List<int[]> and would not fit the
   * Collection<Integer> overload.
   */
  public final RemoteAssetThumbnail_Deleter pageIndexIn(@NonNull Integer... pageIndex) {
      return pageIndexIn(Arrays.asList(pageIndex));
  }

  public final RemoteAssetThumbnail_Deleter pageIndexNotIn(@NonNull Integer... pageIndex) {
      return pageIndexNotIn(Arrays.asList(pageIndex));
  }

  public RemoteAssetThumbnail_Deleter pageIndexLt(int pageIndex) {
      return where(schema.pageIndex, "<", pageIndex);
  }

  public RemoteAssetThumbnail_Deleter pageIndexLe(int pageIndex) {
      return where(schema.pageIndex, "<=", pageIndex);
  }

  public RemoteAssetThumbnail_Deleter pageIndexGt(int pageIndex) {
      return where(schema.pageIndex, ">", pageIndex);
  }

  public RemoteAssetThumbnail_Deleter pageIndexGe(int pageIndex) {
      return where(schema.pageIndex, ">=", pageIndex);
  }

  /**
   * The bounds are passed lower first. With SQL's inclusive BETWEEN, pageIndexBetween(0, 2)
   * matches pages 0, 1 and 2, and reversed bounds match nothing.
   */
  public RemoteAssetThumbnail_Deleter pageIndexBetween(int lower, int upper) {
      return whereBetween(schema.pageIndex, lower, upper);
  }

  /**
   * The Timestamp is serialized before comparison because stored lastAccessedAt values are in
   * serialized form. An unserialized argument would be compared against values of a different
   * form.
   */
  public RemoteAssetThumbnail_Deleter lastAccessedAtEq(@NonNull Timestamp lastAccessedAt) {
      return where(schema.lastAccessedAt, "=", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
  }

  public RemoteAssetThumbnail_Deleter lastAccessedAtNotEq(@NonNull Timestamp lastAccessedAt) {
      return where(schema.lastAccessedAt, "<>", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
  }

  public RemoteAssetThumbnail_Deleter lastAccessedAtIn(@NonNull Collection<Timestamp> lastAccessedAt) {
      // The Func1 maps each Timestamp in the collection to its serialized String, so every element
      // of the IN list has the same form as the stored column.
      return in(false, schema.lastAccessedAt, lastAccessedAt, new Func1<Timestamp, String>() {

          @Override
          public String call(Timestamp v) {
            return TypeAdapters.serializeSqlTimestamp(v);
          }
      });
  }

  public RemoteAssetThumbnail_Deleter lastAccessedAtNotIn(@NonNull Collection<Timestamp> lastAccessedAt) {
      return in(true, schema.lastAccessedAt, lastAccessedAt, new Func1<Timestamp, String>() {

          @Override
          public String call(Timestamp v) {
            return TypeAdapters.serializeSqlTimestamp(v);
          }
      });
  }

  public final RemoteAssetThumbnail_Deleter lastAccessedAtIn(@NonNull Timestamp... lastAccessedAt) {
      return lastAccessedAtIn(Arrays.asList(lastAccessedAt));
  }

  public final RemoteAssetThumbnail_Deleter lastAccessedAtNotIn(@NonNull Timestamp... lastAccessedAt) {
      return lastAccessedAtNotIn(Arrays.asList(lastAccessedAt));
  }

  /**
   * Ordering compares serialized values, so the result follows the database's order for that form.
   * It tracks time order only if serialization preserves it, and no Between method exists for this
   * column.
   */
  public RemoteAssetThumbnail_Deleter lastAccessedAtLt(@NonNull Timestamp lastAccessedAt) {
    return where(schema.lastAccessedAt, "<", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
  }

  public RemoteAssetThumbnail_Deleter lastAccessedAtLe(@NonNull Timestamp lastAccessedAt) {
    return where(schema.lastAccessedAt, "<=", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
  }

  public RemoteAssetThumbnail_Deleter lastAccessedAtGt(@NonNull Timestamp lastAccessedAt) {
    return where(schema.lastAccessedAt, ">", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
  }

  public RemoteAssetThumbnail_Deleter lastAccessedAtGe(@NonNull Timestamp lastAccessedAt) {
    return where(schema.lastAccessedAt, ">=", TypeAdapters.serializeSqlTimestamp(lastAccessedAt));
  }

  /**
   * The id terms follow the same pattern as serverId, using the schema's id column.
   */
  public RemoteAssetThumbnail_Deleter idEq(long id) {
      return where(schema.id, "=", id);
  }

  public RemoteAssetThumbnail_Deleter idNotEq(long id) {
      return where(schema.id, "<>", id);
  }

  public RemoteAssetThumbnail_Deleter idIn(@NonNull Collection<Long> id) {
      return in(false, schema.id, id);
  }

  public RemoteAssetThumbnail_Deleter idNotIn(@NonNull Collection<Long> id) {
      return in(true, schema.id, id);
  }

  public final RemoteAssetThumbnail_Deleter idIn(@NonNull Long... id) {
      return idIn(Arrays.asList(id));
  }

  public final RemoteAssetThumbnail_Deleter idNotIn(@NonNull Long... id) {
      return idNotIn(Arrays.asList(id));
  }

  public RemoteAssetThumbnail_Deleter idLt(long id) {
      return where(schema.id, "<", id);
  }

  public RemoteAssetThumbnail_Deleter idLe(long id) {
      return where(schema.id, "<=", id);
  }

  public RemoteAssetThumbnail_Deleter idGt(long id) {
      return where(schema.id, ">", id);
  }

  public RemoteAssetThumbnail_Deleter idGe(long id) {
      return where(schema.id, ">=", id);
  }

  /**
   * idBetween passes its bounds unchanged to whereBetween, lower first. idBetween(4, 6) covers ids
   * 4, 5 and 6 under SQL's inclusive BETWEEN.
   */
  public RemoteAssetThumbnail_Deleter idBetween(long lower, long upper) {
      return whereBetween(schema.id, lower, upper);
  }
}
