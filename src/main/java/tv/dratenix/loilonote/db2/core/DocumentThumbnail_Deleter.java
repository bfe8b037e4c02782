/*
 * Builds a DELETE for DocumentThumbnail rows on top of Orma's Deleter. Apart from the constructors
 * and getSchema, each method adds one WHERE condition through the base class's where, in or
 * whereBetween and returns this for chaining. Conditions cover serverId, remoteId, pageIndex,
 * lastAccessedAt and id. Timestamps are turned into their String form by
 * TypeAdapters.serializeSqlTimestamp before they are compared.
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

/** Deleter for {@link DocumentThumbnail}. */
public class DocumentThumbnail_Deleter extends Deleter<DocumentThumbnail, DocumentThumbnail_Deleter> {

  /**
   * Column descriptors named by every condition below. It is set once in a constructor and never
   * reassigned.
   */
  final DocumentThumbnail_Schema schema;

  /**
   * Standalone form: the caller provides the connection and the schema directly.
   */
  public DocumentThumbnail_Deleter(OrmaConnection conn, DocumentThumbnail_Schema schema) {
    super(conn);

    this.schema = schema;
  }

  /**
   * Relation-based form: it reads the schema from the relation, so conditions name that relation's
   * columns.
   */
  public DocumentThumbnail_Deleter(DocumentThumbnail_Relation relation) {
    super(relation);

    this.schema = relation.getSchema();
  }

  /**
   * Lets the base class find the table and columns it deletes from.
   */
  @NonNull
  @Override
  public DocumentThumbnail_Schema getSchema() {
    return this.schema;
  }

    /**
     * Each condition passes a schema column, an SQL operator string and the value to where. For
     * example, serverIdNotEq(7) adds the term serverId <> 7.
     */
    public DocumentThumbnail_Deleter serverIdEq(long value) {
    return where(schema.serverId, "=", value);
  }
    public DocumentThumbnail_Deleter serverIdNotEq(long value) {
    return where(schema.serverId, "<>", value);
  }
  
    /**
     * The boolean passed to in is false for IN and true for NOT IN. The NotIn methods differ from
     * these only in that flag.
     */
    public DocumentThumbnail_Deleter serverIdIn(@NonNull Collection<Long> values) {
    return in(false, schema.serverId, values);
  }

    
    public DocumentThumbnail_Deleter serverIdNotIn(@NonNull Collection<Long> values) {
    return in(true, schema.serverId, values);
  }

    /**
     * The varargs overloads wrap the array with Arrays.asList and reuse the Collection overload. A
     * call like serverIdIn(3L, 4L) therefore equals serverIdIn(Arrays.asList(3L, 4L)).
     */
    public final DocumentThumbnail_Deleter serverIdIn(@NonNull Long... values) {
    return serverIdIn(Arrays.asList(values));
  }
    
    public final DocumentThumbnail_Deleter serverIdNotIn(@NonNull Long... values) {
    return serverIdNotIn(Arrays.asList(values));
  }
  
    public DocumentThumbnail_Deleter serverIdLt(long value) {
    return where(schema.serverId, "<", value);
  }
    public DocumentThumbnail_Deleter serverIdLe(long value) {
    return where(schema.serverId, "<=", value);
  }
    public DocumentThumbnail_Deleter serverIdGt(long value) {
    return where(schema.serverId, ">", value);
  }
    public DocumentThumbnail_Deleter serverIdGe(long value) {
    return where(schema.serverId, ">=", value);
  }
    
    /**
     * The bounds go to whereBetween in argument order, lower before upper.
     */
    public DocumentThumbnail_Deleter serverIdBetween(long lower, long upper) {
    return whereBetween(schema.serverId, lower, upper);
  }
  

    public DocumentThumbnail_Deleter remoteIdEq(long value) {
    return where(schema.remoteId, "=", value);
  }
    public DocumentThumbnail_Deleter remoteIdNotEq(long value) {
    return where(schema.remoteId, "<>", value);
  }
  
    public DocumentThumbnail_Deleter remoteIdIn(@NonNull Collection<Long> values) {
    return in(false, schema.remoteId, values);
  }

    
    public DocumentThumbnail_Deleter remoteIdNotIn(@NonNull Collection<Long> values) {
    return in(true, schema.remoteId, values);
  }

    public final DocumentThumbnail_Deleter remoteIdIn(@NonNull Long... values) {
    return remoteIdIn(Arrays.asList(values));
  }
    
    public final DocumentThumbnail_Deleter remoteIdNotIn(@NonNull Long... values) {
    return remoteIdNotIn(Arrays.asList(values));
  }
  
    public DocumentThumbnail_Deleter remoteIdLt(long value) {
    return where(schema.remoteId, "<", value);
  }
    public DocumentThumbnail_Deleter remoteIdLe(long value) {
    return where(schema.remoteId, "<=", value);
  }
    public DocumentThumbnail_Deleter remoteIdGt(long value) {
    return where(schema.remoteId, ">", value);
  }
    public DocumentThumbnail_Deleter remoteIdGe(long value) {
    return where(schema.remoteId, ">=", value);
  }
    
    public DocumentThumbnail_Deleter remoteIdBetween(long lower, long upper) {
    return whereBetween(schema.remoteId, lower, upper);
  }
  

    /**
     * pageIndex is an int column, so its list forms take Integer values instead of Long.
     */
    public DocumentThumbnail_Deleter pageIndexEq(int value) {
    return where(schema.pageIndex, "=", value);
  }
    public DocumentThumbnail_Deleter pageIndexNotEq(int value) {
    return where(schema.pageIndex, "<>", value);
  }
  
    public DocumentThumbnail_Deleter pageIndexIn(@NonNull Collection<Integer> values) {
    return in(false, schema.pageIndex, values);
  }

    
    public DocumentThumbnail_Deleter pageIndexNotIn(@NonNull Collection<Integer> values) {
    return in(true, schema.pageIndex, values);
  }

    public final DocumentThumbnail_Deleter pageIndexIn(@NonNull Integer... values) {
    return pageIndexIn(Arrays.asList(values));
  }
    
    public final DocumentThumbnail_Deleter pageIndexNotIn(@NonNull Integer... values) {
    return pageIndexNotIn(Arrays.asList(values));
  }
  
    public DocumentThumbnail_Deleter pageIndexLt(int value) {
    return where(schema.pageIndex, "<", value);
  }
    public DocumentThumbnail_Deleter pageIndexLe(int value) {
    return where(schema.pageIndex, "<=", value);
  }
    public DocumentThumbnail_Deleter pageIndexGt(int value) {
    return where(schema.pageIndex, ">", value);
  }
    public DocumentThumbnail_Deleter pageIndexGe(int value) {
    return where(schema.pageIndex, ">=", value);
  }
    
    public DocumentThumbnail_Deleter pageIndexBetween(int lower, int upper) {
    return whereBetween(schema.pageIndex, lower, upper);
  }
  

    /**
     * lastAccessedAt conditions compare the serialized String from
     * TypeAdapters.serializeSqlTimestamp, not the Timestamp object.
     */
    public DocumentThumbnail_Deleter lastAccessedAtEq(@NonNull Timestamp value) {
    return where(schema.lastAccessedAt, "=", TypeAdapters.serializeSqlTimestamp(value));
  }
    public DocumentThumbnail_Deleter lastAccessedAtNotEq(@NonNull Timestamp value) {
    return where(schema.lastAccessedAt, "<>", TypeAdapters.serializeSqlTimestamp(value));
  }
  
    /**
     * The Func1 serializes every Timestamp in the collection before in builds the list, so each
     * element is tested in the same String form.
     */
    public DocumentThumbnail_Deleter lastAccessedAtIn(@NonNull Collection<Timestamp> values) {
    return in(false, schema.lastAccessedAt, values, new Func1<Timestamp, String>() {
        @Override
        public String call(Timestamp value) {
            return TypeAdapters.serializeSqlTimestamp(value);
        }
    });
  }

    
    public DocumentThumbnail_Deleter lastAccessedAtNotIn(@NonNull Collection<Timestamp> values) {
    return in(true, schema.lastAccessedAt, values, new Func1<Timestamp, String>() {
        @Override
        public String call(Timestamp value) {
            return TypeAdapters.serializeSqlTimestamp(value);
        }
    });
  }

    public final DocumentThumbnail_Deleter lastAccessedAtIn(@NonNull Timestamp... values) {
    return lastAccessedAtIn(Arrays.asList(values));
  }
    
    public final DocumentThumbnail_Deleter lastAccessedAtNotIn(@NonNull Timestamp... values) {
    return lastAccessedAtNotIn(Arrays.asList(values));
  }
  
    /**
     * Range tests compare serialized strings. They therefore depend on the output of
     * serializeSqlTimestamp matching the form stored in the column.
     */
    public DocumentThumbnail_Deleter lastAccessedAtLt(@NonNull Timestamp value) {
    return where(schema.lastAccessedAt, "<", TypeAdapters.serializeSqlTimestamp(value));
  }
    public DocumentThumbnail_Deleter lastAccessedAtLe(@NonNull Timestamp value) {
    return where(schema.lastAccessedAt, "<=", TypeAdapters.serializeSqlTimestamp(value));
  }
    public DocumentThumbnail_Deleter lastAccessedAtGt(@NonNull Timestamp value) {
    return where(schema.lastAccessedAt, ">", TypeAdapters.serializeSqlTimestamp(value));
  }
    public DocumentThumbnail_Deleter lastAccessedAtGe(@NonNull Timestamp value) {
    return where(schema.lastAccessedAt, ">=", TypeAdapters.serializeSqlTimestamp(value));
  }
  

    /**
     * id conditions use plain long values with no conversion, like serverId and remoteId.
     */
    public DocumentThumbnail_Deleter idEq(long value) {
    return where(schema.id, "=", value);
  }
    public DocumentThumbnail_Deleter idNotEq(long value) {
    return where(schema.id, "<>", value);
  }
  
    public DocumentThumbnail_Deleter idIn(@NonNull Collection<Long> values) {
    return in(false, schema.id, values);
  }

    
    public DocumentThumbnail_Deleter idNotIn(@NonNull Collection<Long> values) {
    return in(true, schema.id, values);
  }

    public final DocumentThumbnail_Deleter idIn(@NonNull Long... values) {
    return idIn(Arrays.asList(values));
  }
    
    public final DocumentThumbnail_Deleter idNotIn(@NonNull Long... values) {
    return idNotIn(Arrays.asList(values));
  }
  
    public DocumentThumbnail_Deleter idLt(long value) {
    return where(schema.id, "<", value);
  }
    public DocumentThumbnail_Deleter idLe(long value) {
    return where(schema.id, "<=", value);
  }
    public DocumentThumbnail_Deleter idGt(long value) {
    return where(schema.id, ">", value);
  }
    public DocumentThumbnail_Deleter idGe(long value) {
    return where(schema.id, ">=", value);
  }
    
    public DocumentThumbnail_Deleter idBetween(long lower, long upper) {
    return whereBetween(schema.id, lower, upper);
  }
  

}
