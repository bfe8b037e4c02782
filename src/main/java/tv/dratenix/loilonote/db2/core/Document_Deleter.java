/*
 * Builds an SQL DELETE over Document rows with the Orma library; it only collects conditions and
 * has no value setters. Each condition method hands a column object from the schema field to the
 * inherited where, in or whereBetween helper, then returns this same builder so conditions can be
 * chained. Filters exist for serverId, remoteId, lastAccessedAt and id. Timestamp arguments are
 * converted with TypeAdapters.serializeSqlTimestamp before comparison, so they are compared in the
 * column's serialized form.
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

public class Document_Deleter extends Deleter<tv.dratenix.loilonote.db2.core.Document, Document_Deleter> {
  /**
   * Column objects for every condition; final and fixed at construction, so all conditions on one
   * deleter share one schema instance.
   */
  final Document_Schema schema;

  public Document_Deleter(@NonNull OrmaConnection conn,
      @NonNull Document_Schema schema) {
    super(conn);
    this.schema = schema;
  }

  /**
   * Reads the schema from the relation it starts from, so the conditions refer to the same column
   * objects that the relation uses.
   */
  public Document_Deleter(@NonNull Document_Relation relation) {
    super(relation);
    this.schema = relation.getSchema();
  }

  /**
   * Returns the associated schema object, which can be used for querying.
   */
  @Override
  @NonNull
  public Document_Schema getSchema() {
    return schema;
  }

  public Document_Deleter serverIdEq(long value) {
    // The operator string is passed as-is to the base where; the Eq, NotEq, Lt, Le, Gt and Ge
    // variants of each column differ only in that text.
    return where(schema.serverId, "=", value);
  }

  public Document_Deleter serverIdNotEq(long value) {
    return where(schema.serverId, "<>", value);
  }

  public Document_Deleter serverIdIn(@NonNull Collection<Long> values) {
    // false selects IN; the NotIn counterpart passes true to negate it into NOT IN.
    return in(false, schema.serverId, values);
  }

  public Document_Deleter serverIdNotIn(@NonNull Collection<Long> values) {
    return in(true, schema.serverId, values);
  }

  /**
   * Wraps the varargs array with Arrays.asList and delegates to the Collection overload, so both
   * forms build the same condition.
   */
  public final Document_Deleter serverIdIn(@NonNull Long... values) {
    return serverIdIn(Arrays.asList(values));
  }

  public final Document_Deleter serverIdNotIn(@NonNull Long... values) {
    return serverIdNotIn(Arrays.asList(values));
  }

  public Document_Deleter serverIdLt(long value) {
    return where(schema.serverId, "<", value);
  }

  public Document_Deleter serverIdLe(long value) {
    return where(schema.serverId, "<=", value);
  }

  public Document_Deleter serverIdGt(long value) {
    return where(schema.serverId, ">", value);
  }

  public Document_Deleter serverIdGe(long value) {
    return where(schema.serverId, ">=", value);
  }

  public Document_Deleter serverIdBetween(long min, long max) {
    // Both bounds reach whereBetween in the order given; nothing here swaps or checks them.
    return whereBetween(schema.serverId, min, max);
  }

  public Document_Deleter remoteIdEq(long value) {
    return where(schema.remoteId, "=", value);
  }

  public Document_Deleter remoteIdNotEq(long value) {
    return where(schema.remoteId, "<>", value);
  }

  public Document_Deleter remoteIdIn(@NonNull Collection<Long> values) {
    return in(false, schema.remoteId, values);
  }

  public Document_Deleter remoteIdNotIn(@NonNull Collection<Long> values) {
    return in(true, schema.remoteId, values);
  }

  public final Document_Deleter remoteIdIn(@NonNull Long... values) {
    return remoteIdIn(Arrays.asList(values));
  }

  public final Document_Deleter remoteIdNotIn(@NonNull Long... values) {
    return remoteIdNotIn(Arrays.asList(values));
  }

  public Document_Deleter remoteIdLt(long value) {
    return where(schema.remoteId, "<", value);
  }

  public Document_Deleter remoteIdLe(long value) {
    return where(schema.remoteId, "<=", value);
  }

  public Document_Deleter remoteIdGt(long value) {
    return where(schema.remoteId, ">", value);
  }

  public Document_Deleter remoteIdGe(long value) {
    return where(schema.remoteId, ">=", value);
  }

  public Document_Deleter remoteIdBetween(long min, long max) {
    return whereBetween(schema.remoteId, min, max);
  }

  public Document_Deleter lastAccessedAtEq(@NonNull Timestamp value) {
    // The Timestamp is serialized to a String first, so range filters such as Lt and Ge order rows
    // by that String form rather than by the raw time value.
    return where(schema.lastAccessedAt, "=", TypeAdapters.serializeSqlTimestamp(value));
  }

  public Document_Deleter lastAccessedAtNotEq(@NonNull Timestamp value) {
    return where(schema.lastAccessedAt, "<>", TypeAdapters.serializeSqlTimestamp(value));
  }

  public Document_Deleter lastAccessedAtIn(@NonNull Collection<Timestamp> values) {
    // Each Timestamp in the collection is serialized by the Func1 before the IN list is built,
    // matching the form that Eq uses.
    return in(false, schema.lastAccessedAt, values, new Func1<Timestamp, String>() {
      @Override
      public String call(Timestamp value) {
        return TypeAdapters.serializeSqlTimestamp(value);
      }
    });
  }

  public Document_Deleter lastAccessedAtNotIn(@NonNull Collection<Timestamp> values) {
    return in(true, schema.lastAccessedAt, values, new Func1<Timestamp, String>() {
      @Override
      public String call(Timestamp value) {
        return TypeAdapters.serializeSqlTimestamp(value);
      }
    });
  }

  public final Document_Deleter lastAccessedAtIn(@NonNull Timestamp... values) {
    return lastAccessedAtIn(Arrays.asList(values));
  }

  public final Document_Deleter lastAccessedAtNotIn(@NonNull Timestamp... values) {
    return lastAccessedAtNotIn(Arrays.asList(values));
  }

  public Document_Deleter lastAccessedAtLt(@NonNull Timestamp value) {
    return where(schema.lastAccessedAt, "<", TypeAdapters.serializeSqlTimestamp(value));
  }

  public Document_Deleter lastAccessedAtLe(@NonNull Timestamp value) {
    return where(schema.lastAccessedAt, "<=", TypeAdapters.serializeSqlTimestamp(value));
  }

  public Document_Deleter lastAccessedAtGt(@NonNull Timestamp value) {
    return where(schema.lastAccessedAt, ">", TypeAdapters.serializeSqlTimestamp(value));
  }

  public Document_Deleter lastAccessedAtGe(@NonNull Timestamp value) {
    return where(schema.lastAccessedAt, ">=", TypeAdapters.serializeSqlTimestamp(value));
  }

  public Document_Deleter idEq(long value) {
    // Filters on the row key. A delete with no condition at all isn't blocked by anything in this
    // class.
    return where(schema.id, "=", value);
  }

  public Document_Deleter idNotEq(long value) {
    return where(schema.id, "<>", value);
  }

  public Document_Deleter idIn(@NonNull Collection<Long> values) {
    return in(false, schema.id, values);
  }

  public Document_Deleter idNotIn(@NonNull Collection<Long> values) {
    return in(true, schema.id, values);
  }

  public final Document_Deleter idIn(@NonNull Long... values) {
    return idIn(Arrays.asList(values));
  }

  public final Document_Deleter idNotIn(@NonNull Long... values) {
    return idNotIn(Arrays.asList(values));
  }

  public Document_Deleter idLt(long value) {
    return where(schema.id, "<", value);
  }

  public Document_Deleter idLe(long value) {
    return where(schema.id, "<=", value);
  }

  public Document_Deleter idGt(long value) {
    return where(schema.id, ">", value);
  }

  public Document_Deleter idGe(long value) {
    return where(schema.id, ">=", value);
  }

  public Document_Deleter idBetween(long min, long max) {
    return whereBetween(schema.id, min, max);
  }
}
