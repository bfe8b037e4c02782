/*
 * Builds UPDATE statements for the RemoteAssetThumbnail table. Setter methods put new column
 * values into the inherited contents map, and condition methods narrow which rows change; each
 * returns this updater so calls chain. Both kinds rely on the column objects in the schema field,
 * and Timestamp values pass through TypeAdapters.serializeSqlTimestamp before they are stored or
 * compared. An updater starts either empty, from a connection, or from a relation whose schema it
 * takes over.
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

/**
 * The second type parameter is this class, so the inherited where, in and whereBetween return
 * RemoteAssetThumbnail_Updater and the shortcuts below can return their results directly.
 */
public class RemoteAssetThumbnail_Updater extends Updater<RemoteAssetThumbnail, RemoteAssetThumbnail_Updater> {
  /**
   * Source of the column objects used by every condition method; it is set once in either
   * constructor and never reassigned.
   */
  final RemoteAssetThumbnail_Schema schema;
  public RemoteAssetThumbnail_Updater(OrmaConnection conn, RemoteAssetThumbnail_Schema schema) {
    super(conn);
    this.schema = schema;
  }

  /**
   * Takes over the relation's state through super and reads the schema from it; the cast assumes
   * the relation was built with a RemoteAssetThumbnail_Schema, otherwise it throws
   * ClassCastException here.
   */
  public RemoteAssetThumbnail_Updater(RemoteAssetThumbnail_Relation relation) {
    super(relation);
    this.schema = (RemoteAssetThumbnail_Schema) relation.getSchema();
  }

  @NonNull
  @Override
  public RemoteAssetThumbnail_Schema getSchema() {
    // Returning the stored schema lets the base class work with this table's columns.
    return schema;
  }

    public RemoteAssetThumbnail_Updater serverId(long value) {
      // Each setter stores its value under the backtick-quoted column name, which SQL reads as an
      // identifier; calling the same setter twice keeps only the later value because the key
      // repeats.
      contents.put("`serverId`", value);
      return this;
    }


    public RemoteAssetThumbnail_Updater remoteAssetId(@NonNull String value) {
      contents.put("`remoteAssetId`", value);
      return this;
    }


    public RemoteAssetThumbnail_Updater pageIndex(int value) {
      contents.put("`pageIndex`", value);
      return this;
    }


    public RemoteAssetThumbnail_Updater sizeType(@NonNull String value) {
      contents.put("`sizeType`", value);
      return this;
    }


    public RemoteAssetThumbnail_Updater fileExtension(@NonNull String value) {
      contents.put("`fileExtension`", value);
      return this;
    }


    public RemoteAssetThumbnail_Updater byteLength(long value) {
      contents.put("`byteLength`", value);
      return this;
    }


    public RemoteAssetThumbnail_Updater createdAt(@NonNull Timestamp value) {
      // The column receives the serialized form rather than the Timestamp object, the same
      // representation the lastAccessedAt conditions below compare against.
      contents.put("`createdAt`", TypeAdapters.serializeSqlTimestamp(value));
      return this;
    }


    public RemoteAssetThumbnail_Updater lastAccessedAt(@NonNull Timestamp value) {
      contents.put("`lastAccessedAt`", TypeAdapters.serializeSqlTimestamp(value));
      return this;
    }



    // The followings are shortcut methods for type-safety.
    public RemoteAssetThumbnail_Updater serverIdEq(long value) { return where(schema.serverId, "=", value); }
    /**
     * Each condition passes its operator text to where together with the schema column, so column
     * names are never typed as strings by callers.
     */
    public RemoteAssetThumbnail_Updater serverIdNotEq(long value) { return where(schema.serverId, "<>", value); }
    /**
     * The boolean given to in selects the form: false tests membership and true, as in
     * serverIdNotIn, tests non-membership.
     */
    public RemoteAssetThumbnail_Updater serverIdIn(@NonNull Collection<Long> values) { return in(false, schema.serverId, values); }
    public RemoteAssetThumbnail_Updater serverIdNotIn(@NonNull Collection<Long> values) { return in(true, schema.serverId, values); }
    /**
     * Varargs overloads wrap the array with Arrays.asList and delegate, so serverIdIn(1L, 2L) ends
     * as in(false, schema.serverId, [1, 2]); being final, they change only when the Collection
     * form is overridden.
     */
    public final RemoteAssetThumbnail_Updater serverIdIn(@NonNull Long... values) { return serverIdIn(Arrays.asList(values)); }
    public final RemoteAssetThumbnail_Updater serverIdNotIn(@NonNull Long... values) { return serverIdNotIn(Arrays.asList(values)); } public RemoteAssetThumbnail_Updater serverIdLt(long value) { return where(schema.serverId, "<", value); }
    public RemoteAssetThumbnail_Updater serverIdLe(long value) { return where(schema.serverId, "<=", value); }
    public RemoteAssetThumbnail_Updater serverIdGt(long value) { return where(schema.serverId, ">", value); }
    public RemoteAssetThumbnail_Updater serverIdGe(long value) { return where(schema.serverId, ">=", value); }
    /**
     * Range test on serverId from lower to upper, built by the inherited whereBetween.
     */
    public RemoteAssetThumbnail_Updater serverIdBetween(long lower, long upper) { return whereBetween(schema.serverId, lower, upper); }
    public RemoteAssetThumbnail_Updater remoteAssetIdEq(@NonNull String value) { return where(schema.remoteAssetId, "=", value); }
    public RemoteAssetThumbnail_Updater remoteAssetIdNotEq(@NonNull String value) { return where(schema.remoteAssetId, "<>", value); }
    public RemoteAssetThumbnail_Updater remoteAssetIdIn(@NonNull Collection<String> values) { return in(false, schema.remoteAssetId, values); }
    public RemoteAssetThumbnail_Updater remoteAssetIdNotIn(@NonNull Collection<String> values) { return in(true, schema.remoteAssetId, values); }
    public final RemoteAssetThumbnail_Updater remoteAssetIdIn(@NonNull String... values) { return remoteAssetIdIn(Arrays.asList(values)); }
    /**
     * Unlike serverId and pageIndex, remoteAssetId has ordering tests but no Between form.
     */
    public final RemoteAssetThumbnail_Updater remoteAssetIdNotIn(@NonNull String... values) { return remoteAssetIdNotIn(Arrays.asList(values)); } public RemoteAssetThumbnail_Updater remoteAssetIdLt(@NonNull String value) { return where(schema.remoteAssetId, "<", value); }
    public RemoteAssetThumbnail_Updater remoteAssetIdLe(@NonNull String value) { return where(schema.remoteAssetId, "<=", value); }
    public RemoteAssetThumbnail_Updater remoteAssetIdGt(@NonNull String value) { return where(schema.remoteAssetId, ">", value); }
    public RemoteAssetThumbnail_Updater remoteAssetIdGe(@NonNull String value) { return where(schema.remoteAssetId, ">=", value); }
    public RemoteAssetThumbnail_Updater pageIndexEq(int value) { return where(schema.pageIndex, "=", value); }
    public RemoteAssetThumbnail_Updater pageIndexNotEq(int value) { return where(schema.pageIndex, "<>", value); }
    public RemoteAssetThumbnail_Updater pageIndexIn(@NonNull Collection<Integer> values) { return in(false, schema.pageIndex, values); }
    public RemoteAssetThumbnail_Updater pageIndexNotIn(@NonNull Collection<Integer> values) { return in(true, schema.pageIndex, values); }
    public final RemoteAssetThumbnail_Updater pageIndexIn(@NonNull Integer... values) { return pageIndexIn(Arrays.asList(values)); }
    public final RemoteAssetThumbnail_Updater pageIndexNotIn(@NonNull Integer... values) { return pageIndexNotIn(Arrays.asList(values)); } public RemoteAssetThumbnail_Updater pageIndexLt(int value) { return where(schema.pageIndex, "<", value); }
    public RemoteAssetThumbnail_Updater pageIndexLe(int value) { return where(schema.pageIndex, "<=", value); }
    public RemoteAssetThumbnail_Updater pageIndexGt(int value) { return where(schema.pageIndex, ">", value); }
    public RemoteAssetThumbnail_Updater pageIndexGe(int value) { return where(schema.pageIndex, ">=", value); }
    public RemoteAssetThumbnail_Updater pageIndexBetween(int lower, int upper) { return whereBetween(schema.pageIndex, lower, upper); }
    /**
     * Timestamp conditions serialize the argument first, so they compare against what the
     * createdAt and lastAccessedAt setters write.
     */
    public RemoteAssetThumbnail_Updater lastAccessedAtEq(@NonNull Timestamp value) { return where(schema.lastAccessedAt, "=", TypeAdapters.serializeSqlTimestamp(value)); }
    public RemoteAssetThumbnail_Updater lastAccessedAtNotEq(@NonNull Timestamp value) { return where(schema.lastAccessedAt, "<>", TypeAdapters.serializeSqlTimestamp(value)); }
    /**
     * Here in also takes a Func1 so that each Timestamp in the collection is serialized before
     * use; the Long, String and Integer forms pass their values unchanged.
     */
    public RemoteAssetThumbnail_Updater lastAccessedAtIn(@NonNull Collection<Timestamp> values) { return in(false, schema.lastAccessedAt, values, new Func1<Timestamp, String>() { @Override public String call(Timestamp value) { return TypeAdapters.serializeSqlTimestamp(value); }}); }
    public RemoteAssetThumbnail_Updater lastAccessedAtNotIn(@NonNull Collection<Timestamp> values) { return in(true, schema.lastAccessedAt, values, new Func1<Timestamp, String>() { @Override public String call(Timestamp value) { return TypeAdapters.serializeSqlTimestamp(value); }}); }
    public final RemoteAssetThumbnail_Updater lastAccessedAtIn(@NonNull Timestamp... values) { return lastAccessedAtIn(Arrays.asList(values)); }
    /**
     * Ordering tests run on the serialized value, so they follow that representation's order;
     * lastAccessedAt has no Between form.
     */
    public final RemoteAssetThumbnail_Updater lastAccessedAtNotIn(@NonNull Timestamp... values) { return lastAccessedAtNotIn(Arrays.asList(values)); } public RemoteAssetThumbnail_Updater lastAccessedAtLt(@NonNull Timestamp value) { return where(schema.lastAccessedAt, "<", TypeAdapters.serializeSqlTimestamp(value)); }
    public RemoteAssetThumbnail_Updater lastAccessedAtLe(@NonNull Timestamp value) { return where(schema.lastAccessedAt, "<=", TypeAdapters.serializeSqlTimestamp(value)); }
    public RemoteAssetThumbnail_Updater lastAccessedAtGt(@NonNull Timestamp value) { return where(schema.lastAccessedAt, ">", TypeAdapters.serializeSqlTimestamp(value)); }
    public RemoteAssetThumbnail_Updater lastAccessedAtGe(@NonNull Timestamp value) { return where(schema.lastAccessedAt, ">=", TypeAdapters.serializeSqlTimestamp(value)); }
    /**
     * Conditions on id exist even though there is no id setter, so rows can be chosen by id while
     * the id itself is never changed by this updater.
     */
    public RemoteAssetThumbnail_Updater idEq(long value) { return where(schema.id, "=", value); }
    public RemoteAssetThumbnail_Updater idNotEq(long value) { return where(schema.id, "<>", value); }
    public RemoteAssetThumbnail_Updater idIn(@NonNull Collection<Long> values) { return in(false, schema.id, values); }
    public RemoteAssetThumbnail_Updater idNotIn(@NonNull Collection<Long> values) { return in(true, schema.id, values); }
    public final RemoteAssetThumbnail_Updater idIn(@NonNull Long... values) { return idIn(Arrays.asList(values)); }
    public final RemoteAssetThumbnail_Updater idNotIn(@NonNull Long... values) { return idNotIn(Arrays.asList(values)); } public RemoteAssetThumbnail_Updater idLt(long value) { return where(schema.id, "<", value); }
    public RemoteAssetThumbnail_Updater idLe(long value) { return where(schema.id, "<=", value); }
    public RemoteAssetThumbnail_Updater idGt(long value) { return where(schema.id, ">", value); }
    public RemoteAssetThumbnail_Updater idGe(long value) { return where(schema.id, ">=", value); }
    public RemoteAssetThumbnail_Updater idBetween(long lower, long upper) { return whereBetween(schema.id, lower, upper); }
}
