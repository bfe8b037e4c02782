/*
 * Builds a DELETE for LocalAssetThumbnail rows by chaining condition methods on one object. Each
 * method adds a comparison on localAssetId, pageIndex, lastAccessedAt or id through the base
 * class's where, in and whereBetween helpers, then returns this same instance. The numeric columns
 * pass their arguments straight through. Every lastAccessedAt condition first converts its
 * Timestamp with TypeAdapters.serializeSqlTimestamp, so the test runs against the serialized form.
 * lastAccessedAt has no Between method, unlike the other three columns. The schema field, set once
 * by either constructor, supplies the column objects.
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

public class LocalAssetThumbnail_Deleter extends Deleter<LocalAssetThumbnail, LocalAssetThumbnail_Deleter> {
  /**
   * Source of every column object used below; final, so all conditions of one deleter refer to the
   * schema fixed at construction.
   */
  final LocalAssetThumbnail_Schema schema;

  public LocalAssetThumbnail_Deleter(OrmaConnection conn, LocalAssetThumbnail_Schema schema) {
    super(conn);
    this.schema = schema;
  }

  /**
   * Reads the schema from the relation, so the delete's conditions use the same column definitions
   * as the relation it was built from.
   */
  public LocalAssetThumbnail_Deleter(LocalAssetThumbnail_Relation relation) {
    super(relation);
    this.schema = relation.getSchema();
  }

  @NonNull
  @Override
  public LocalAssetThumbnail_Schema getSchema() {
    return schema;
  }


  /**
   * Each call adds one test to this deleter, so localAssetIdEq(4).pageIndexEq(0) leaves both
   * comparisons on the statement.
   */
  public LocalAssetThumbnail_Deleter localAssetIdEq(long value) {
    return where(schema.localAssetId, "=", value);
  }
  public LocalAssetThumbnail_Deleter localAssetIdNotEq(long value) {
    return where(schema.localAssetId, "<>", value);
  }
  /**
   * false asks the base in helper for an IN test; localAssetIdNotIn passes true for NOT IN.
   */
  public LocalAssetThumbnail_Deleter localAssetIdIn(@NonNull Collection<Long> values) {
    return in(false, schema.localAssetId, values);
  }
  public LocalAssetThumbnail_Deleter localAssetIdNotIn(@NonNull Collection<Long> values) {
    return in(true, schema.localAssetId, values);
  }

  /**
   * Varargs form: localAssetIdIn(3L, 5L) becomes the list [3, 5] through Arrays.asList and goes to
   * the collection overload; final, so subclasses cannot change that delegation.
   */
  public final LocalAssetThumbnail_Deleter localAssetIdIn(@NonNull Long ... values) {
    return localAssetIdIn(Arrays.asList(values));
  }
  public final LocalAssetThumbnail_Deleter localAssetIdNotIn(@NonNull Long ... values) {
    return localAssetIdNotIn(Arrays.asList(values));
  }
  public LocalAssetThumbnail_Deleter localAssetIdLt(long value) {
    return where(schema.localAssetId, "<", value);
  }
  public LocalAssetThumbnail_Deleter localAssetIdLe(long value) {
    return where(schema.localAssetId, "<=", value);
  }
  public LocalAssetThumbnail_Deleter localAssetIdGt(long value) {
    return where(schema.localAssetId, ">", value);
  }
  public LocalAssetThumbnail_Deleter localAssetIdGe(long value) {
    return where(schema.localAssetId, ">=", value);
  }
  /**
   * Inclusive bounds: localAssetIdBetween(10, 20) also matches 10 and 20.
   */
  public LocalAssetThumbnail_Deleter localAssetIdBetween(long startInclusive, long endInclusive) {
    return whereBetween(schema.localAssetId, startInclusive, endInclusive);
  }

  /**
   * pageIndex conditions take int, and the In and NotIn forms take Integer collections, where the
   * other numeric columns use long and Long.
   */
  public LocalAssetThumbnail_Deleter pageIndexEq(int value) {
    return where(schema.pageIndex, "=", value);
  }
  public LocalAssetThumbnail_Deleter pageIndexNotEq(int value) {
    return where(schema.pageIndex, "<>", value);
  }
  public LocalAssetThumbnail_Deleter pageIndexIn(@NonNull Collection<Integer> values) {
    return in(false, schema.pageIndex, values);
  }
  public LocalAssetThumbnail_Deleter pageIndexNotIn(@NonNull Collection<Integer> values) {
    return in(true, schema.pageIndex, values);
  }

  /**
   * pageIndexIn(0, 1) boxes the arguments into an Integer array, wraps it as [0, 1] and delegates
   * to the collection overload.
   */
  public final LocalAssetThumbnail_Deleter pageIndexIn(@NonNull Integer ... values) {
    return pageIndexIn(Arrays.asList(values));
  }
  public final LocalAssetThumbnail_Deleter pageIndexNotIn(@NonNull Integer ... values) {
    return pageIndexNotIn(Arrays.asList(values));
  }
  public LocalAssetThumbnail_Deleter pageIndexLt(int value) {
    return where(schema.pageIndex, "<", value);
  }
  public LocalAssetThumbnail_Deleter pageIndexLe(int value) {
    return where(schema.pageIndex, "<=", value);
  }
  public LocalAssetThumbnail_Deleter pageIndexGt(int value) {
    return where(schema.pageIndex, ">", value);
  }
  public LocalAssetThumbnail_Deleter pageIndexGe(int value) {
    return where(schema.pageIndex, ">=", value);
  }
  /**
   * Inclusive on both ends: pageIndexBetween(0, 2) covers pages 0, 1 and 2.
   */
  public LocalAssetThumbnail_Deleter pageIndexBetween(int startInclusive, int endInclusive) {
    return whereBetween(schema.pageIndex, startInclusive, endInclusive);
  }

  /**
   * The Timestamp is serialized before comparison, and every lastAccessedAt condition here uses
   * the same adapter, so all of them compare values in one encoding.
   */
  public LocalAssetThumbnail_Deleter lastAccessedAtEq(@NonNull Timestamp value) {
    return where(schema.lastAccessedAt, "=", TypeAdapters.serializeSqlTimestamp(value));
  }
  public LocalAssetThumbnail_Deleter lastAccessedAtNotEq(@NonNull Timestamp value) {
    return where(schema.lastAccessedAt, "<>", TypeAdapters.serializeSqlTimestamp(value));
  }
  /**
   * A collection of Timestamps cannot be passed as it stands, so this overload hands the base in
   * helper a Func1 that turns each Timestamp into its serialized String; negate is false here.
   */
  public LocalAssetThumbnail_Deleter lastAccessedAtIn(@NonNull Collection<Timestamp> values) {
    return in(false, schema.lastAccessedAt, values, new Func1<Timestamp, String>() {
      @Override
      public String call(Timestamp value) {
        return TypeAdapters.serializeSqlTimestamp(value);
      }
    });
  }
  /**
   * Same conversion as lastAccessedAtIn, but with the negate flag set to true, giving a NOT IN
   * test.
   */
  public LocalAssetThumbnail_Deleter lastAccessedAtNotIn(@NonNull Collection<Timestamp> values) {
    return in(true, schema.lastAccessedAt, values, new Func1<Timestamp, String>() {
      @Override
      public String call(Timestamp value) {
        return TypeAdapters.serializeSqlTimestamp(value);
      }
    });
  }

  /**
   * Varargs form: the Timestamps are wrapped with Arrays.asList and serialized later by the
   * collection overload's Func1, not here.
   */
  public final LocalAssetThumbnail_Deleter lastAccessedAtIn(@NonNull Timestamp ... values) {
    return lastAccessedAtIn(Arrays.asList(values));
  }
  public final LocalAssetThumbnail_Deleter lastAccessedAtNotIn(@NonNull Timestamp ... values) {
    return lastAccessedAtNotIn(Arrays.asList(values));
  }
  /**
   * Ordering tests also run on the serialized value: lastAccessedAtLt(t) keeps rows whose stored
   * value is less than serializeSqlTimestamp(t).
   */
  public LocalAssetThumbnail_Deleter lastAccessedAtLt(@NonNull Timestamp value) {
    return where(schema.lastAccessedAt, "<", TypeAdapters.serializeSqlTimestamp(value));
  }
  public LocalAssetThumbnail_Deleter lastAccessedAtLe(@NonNull Timestamp value) {
    return where(schema.lastAccessedAt, "<=", TypeAdapters.serializeSqlTimestamp(value));
  }
  public LocalAssetThumbnail_Deleter lastAccessedAtGt(@NonNull Timestamp value) {
    return where(schema.lastAccessedAt, ">", TypeAdapters.serializeSqlTimestamp(value));
  }
  public LocalAssetThumbnail_Deleter lastAccessedAtGe(@NonNull Timestamp value) {
    return where(schema.lastAccessedAt, ">=", TypeAdapters.serializeSqlTimestamp(value));
  }

  /**
   * Conditions on the id column; idEq(42) restricts the delete to rows whose id equals 42.
   */
  public LocalAssetThumbnail_Deleter idEq(long value) {
    return where(schema.id, "=", value);
  }
  public LocalAssetThumbnail_Deleter idNotEq(long value) {
    return where(schema.id, "<>", value);
  }
  public LocalAssetThumbnail_Deleter idIn(@NonNull Collection<Long> values) {
    return in(false, schema.id, values);
  }
  public LocalAssetThumbnail_Deleter idNotIn(@NonNull Collection<Long> values) {
    return in(true, schema.id, values);
  }

  public final LocalAssetThumbnail_Deleter idIn(@NonNull Long ... values) {
    return idIn(Arrays.asList(values));
  }
  public final LocalAssetThumbnail_Deleter idNotIn(@NonNull Long ... values) {
    return idNotIn(Arrays.asList(values));
  }
  public LocalAssetThumbnail_Deleter idLt(long value) {
    return where(schema.id, "<", value);
  }
  public LocalAssetThumbnail_Deleter idLe(long value) {
    return where(schema.id, "<=", value);
  }
  public LocalAssetThumbnail_Deleter idGt(long value) {
    return where(schema.id, ">", value);
  }
  public LocalAssetThumbnail_Deleter idGe(long value) {
    return where(schema.id, ">=", value);
  }
  /**
   * Inclusive on both ends: idBetween(1, 3) matches ids 1, 2 and 3.
   */
  public LocalAssetThumbnail_Deleter idBetween(long startInclusive, long endInclusive) {
    return whereBetween(schema.id, startInclusive, endInclusive);
  }

}
