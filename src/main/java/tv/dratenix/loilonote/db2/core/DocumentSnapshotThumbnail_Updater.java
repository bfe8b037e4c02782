/*
 * Builds an UPDATE for DocumentSnapshotThumbnail rows on top of Orma's Updater. Setter methods
 * record new column values in the inherited contents map. Condition methods add WHERE clauses
 * through the base class's where, in and whereBetween. Every method returns this, so a caller can
 * chain setters and conditions in any order and then run the statement through the base class.
 * Timestamp values pass through TypeAdapters.serializeSqlTimestamp both when written and when
 * compared, so the value a condition tests has the same string form the setters store.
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

/** Updater for {@link DocumentSnapshotThumbnail}. */
public class DocumentSnapshotThumbnail_Updater extends Updater<DocumentSnapshotThumbnail, DocumentSnapshotThumbnail_Updater> {

  /**
   * Column descriptors that every condition method passes to the base class. It is final and set
   * once by whichever constructor is used.
   */
  final DocumentSnapshotThumbnail_Schema schema;

  /**
   * Standalone form: the caller supplies both the connection and the schema whose columns the
   * conditions will name.
   */
  public DocumentSnapshotThumbnail_Updater(OrmaConnection conn, DocumentSnapshotThumbnail_Schema schema) {
    super(conn);

    this.schema = schema;
  }

  /**
   * Relation-based form: the schema comes from the relation itself, so the columns here are the
   * ones that relation was built with.
   */
  public DocumentSnapshotThumbnail_Updater(DocumentSnapshotThumbnail_Relation relation) {
    super(relation);

    this.schema = relation.getSchema();
  }

  /**
   * Hands the stored schema to the base class, which needs it to know which table and columns the
   * statement targets.
   */
  @NonNull
  @Override
  public DocumentSnapshotThumbnail_Schema getSchema() {
    return this.schema;
  }

  /**
   * Each setter puts one value under the backtick-quoted column name and returns this. The key
   * must match the column as written in SQL, which is why the quotes are part of the string.
   */
  public DocumentSnapshotThumbnail_Updater serverId(long value) {
    contents.put("`serverId`", value);
    return this;
  }

  public DocumentSnapshotThumbnail_Updater remoteId(long value) {
    contents.put("`remoteId`", value);
    return this;
  }

  public DocumentSnapshotThumbnail_Updater pageIndex(int value) {
    contents.put("`pageIndex`", value);
    return this;
  }

  public DocumentSnapshotThumbnail_Updater snapshotId(long value) {
    contents.put("`snapshotId`", value);
    return this;
  }

  public DocumentSnapshotThumbnail_Updater sizeType(@NonNull String value) {
    contents.put("`sizeType`", value);
    return this;
  }

  public DocumentSnapshotThumbnail_Updater fileExtension(@NonNull String value) {
    contents.put("`fileExtension`", value);
    return this;
  }

  public DocumentSnapshotThumbnail_Updater byteLength(long value) {
    contents.put("`byteLength`", value);
    return this;
  }

  /**
   * The Timestamp is not stored directly. It is first turned into a String by
   * TypeAdapters.serializeSqlTimestamp, the same form the lastAccessedAt conditions compare
   * against.
   */
  public DocumentSnapshotThumbnail_Updater createdAt(@NonNull Timestamp value) {
    contents.put("`createdAt`", TypeAdapters.serializeSqlTimestamp(value));
    return this;
  }

  /**
   * Uses the same serialization as createdAt. A row updated here can therefore be matched later by
   * lastAccessedAtEq with an equal Timestamp.
   */
  public DocumentSnapshotThumbnail_Updater lastAccessedAt(@NonNull Timestamp value) {
    contents.put("`lastAccessedAt`", TypeAdapters.serializeSqlTimestamp(value));
    return this;
  }

    /**
     * Condition methods add one WHERE term each, built from the schema column, an SQL operator
     * string and the value. For example, serverIdEq(5) adds the term serverId = 5. Conditions
     * exist for serverId, remoteId, pageIndex, snapshotId, lastAccessedAt and id; none exist for
     * the other columns that have setters.
     */
    public DocumentSnapshotThumbnail_Updater serverIdEq(long value) {
    return where(schema.serverId, "=", value);
  }
    public DocumentSnapshotThumbnail_Updater serverIdNotEq(long value) {
    return where(schema.serverId, "<>", value);
  }
  
    /**
     * The first argument to in is false here and true only in the NotIn forms. That flag is the
     * only difference between an IN test and a NOT IN test.
     */
    public DocumentSnapshotThumbnail_Updater serverIdIn(@NonNull Collection<Long> values) {
    return in(false, schema.serverId, values);
  }

    
    /**
     * Same column and values as serverIdIn, but the flag passed to in is true, selecting the
     * negated form.
     */
    public DocumentSnapshotThumbnail_Updater serverIdNotIn(@NonNull Collection<Long> values) {
    return in(true, schema.serverId, values);
  }

    /**
     * The varargs overloads wrap the array with Arrays.asList and delegate to the Collection
     * overload. A call like serverIdIn(1L, 2L) therefore behaves exactly like
     * serverIdIn(Arrays.asList(1L, 2L)).
     */
    public final DocumentSnapshotThumbnail_Updater serverIdIn(@NonNull Long... values) {
    return serverIdIn(Arrays.asList(values));
  }
    
    public final DocumentSnapshotThumbnail_Updater serverIdNotIn(@NonNull Long... values) {
    return serverIdNotIn(Arrays.asList(values));
  }
  
    public DocumentSnapshotThumbnail_Updater serverIdLt(long value) {
    return where(schema.serverId, "<", value);
  }
    public DocumentSnapshotThumbnail_Updater serverIdLe(long value) {
    return where(schema.serverId, "<=", value);
  }
    public DocumentSnapshotThumbnail_Updater serverIdGt(long value) {
    return where(schema.serverId, ">", value);
  }
    public DocumentSnapshotThumbnail_Updater serverIdGe(long value) {
    return where(schema.serverId, ">=", value);
  }
    
    /**
     * Passes both bounds to whereBetween in the order given: lower first, then upper.
     */
    public DocumentSnapshotThumbnail_Updater serverIdBetween(long lower, long upper) {
    return whereBetween(schema.serverId, lower, upper);
  }
  

    public DocumentSnapshotThumbnail_Updater remoteIdEq(long value) {
    return where(schema.remoteId, "=", value);
  }
    public DocumentSnapshotThumbnail_Updater remoteIdNotEq(long value) {
    return where(schema.remoteId, "<>", value);
  }
  
    public DocumentSnapshotThumbnail_Updater remoteIdIn(@NonNull Collection<Long> values) {
    return in(false, schema.remoteId, values);
  }

    
    public DocumentSnapshotThumbnail_Updater remoteIdNotIn(@NonNull Collection<Long> values) {
    return in(true, schema.remoteId, values);
  }

    public final DocumentSnapshotThumbnail_Updater remoteIdIn(@NonNull Long... values) {
    return remoteIdIn(Arrays.asList(values));
  }
    
    public final DocumentSnapshotThumbnail_Updater remoteIdNotIn(@NonNull Long... values) {
    return remoteIdNotIn(Arrays.asList(values));
  }
  
    public DocumentSnapshotThumbnail_Updater remoteIdLt(long value) {
    return where(schema.remoteId, "<", value);
  }
    public DocumentSnapshotThumbnail_Updater remoteIdLe(long value) {
    return where(schema.remoteId, "<=", value);
  }
    public DocumentSnapshotThumbnail_Updater remoteIdGt(long value) {
    return where(schema.remoteId, ">", value);
  }
    public DocumentSnapshotThumbnail_Updater remoteIdGe(long value) {
    return where(schema.remoteId, ">=", value);
  }
    
    public DocumentSnapshotThumbnail_Updater remoteIdBetween(long lower, long upper) {
    return whereBetween(schema.remoteId, lower, upper);
  }
  

    /**
     * pageIndex is an int column, so its in-list overloads take Integer values rather than Long.
     * Otherwise they follow the same pattern as the long columns.
     */
    public DocumentSnapshotThumbnail_Updater pageIndexEq(int value) {
    return where(schema.pageIndex, "=", value);
  }
    public DocumentSnapshotThumbnail_Updater pageIndexNotEq(int value) {
    return where(schema.pageIndex, "<>", value);
  }
  
    public DocumentSnapshotThumbnail_Updater pageIndexIn(@NonNull Collection<Integer> values) {
    return in(false, schema.pageIndex, values);
  }

    
    public DocumentSnapshotThumbnail_Updater pageIndexNotIn(@NonNull Collection<Integer> values) {
    return in(true, schema.pageIndex, values);
  }

    public final DocumentSnapshotThumbnail_Updater pageIndexIn(@NonNull Integer... values) {
    return pageIndexIn(Arrays.asList(values));
  }
    
    public final DocumentSnapshotThumbnail_Updater pageIndexNotIn(@NonNull Integer... values) {
    return pageIndexNotIn(Arrays.asList(values));
  }
  
    public DocumentSnapshotThumbnail_Updater pageIndexLt(int value) {
    return where(schema.pageIndex, "<", value);
  }
    public DocumentSnapshotThumbnail_Updater pageIndexLe(int value) {
    return where(schema.pageIndex, "<=", value);
  }
    public DocumentSnapshotThumbnail_Updater pageIndexGt(int value) {
    return where(schema.pageIndex, ">", value);
  }
    public DocumentSnapshotThumbnail_Updater pageIndexGe(int value) {
    return where(schema.pageIndex, ">=", value);
  }
    
    public DocumentSnapshotThumbnail_Updater pageIndexBetween(int lower, int upper) {
    return whereBetween(schema.pageIndex, lower, upper);
  }
  

    public DocumentSnapshotThumbnail_Updater snapshotIdEq(long value) {
    return where(schema.snapshotId, "=", value);
  }
    public DocumentSnapshotThumbnail_Updater snapshotIdNotEq(long value) {
    return where(schema.snapshotId, "<>", value);
  }
  
    public DocumentSnapshotThumbnail_Updater snapshotIdIn(@NonNull Collection<Long> values) {
    return in(false, schema.snapshotId, values);
  }

    
    public DocumentSnapshotThumbnail_Updater snapshotIdNotIn(@NonNull Collection<Long> values) {
    return in(true, schema.snapshotId, values);
  }

    public final DocumentSnapshotThumbnail_Updater snapshotIdIn(@NonNull Long... values) {
    return snapshotIdIn(Arrays.asList(values));
  }
    
    public final DocumentSnapshotThumbnail_Updater snapshotIdNotIn(@NonNull Long... values) {
    return snapshotIdNotIn(Arrays.asList(values));
  }
  
    public DocumentSnapshotThumbnail_Updater snapshotIdLt(long value) {
    return where(schema.snapshotId, "<", value);
  }
    public DocumentSnapshotThumbnail_Updater snapshotIdLe(long value) {
    return where(schema.snapshotId, "<=", value);
  }
    public DocumentSnapshotThumbnail_Updater snapshotIdGt(long value) {
    return where(schema.snapshotId, ">", value);
  }
    public DocumentSnapshotThumbnail_Updater snapshotIdGe(long value) {
    return where(schema.snapshotId, ">=", value);
  }
    
    public DocumentSnapshotThumbnail_Updater snapshotIdBetween(long lower, long upper) {
    return whereBetween(schema.snapshotId, lower, upper);
  }
  

    /**
     * Each lastAccessedAt condition serializes the Timestamp before calling where. The SQL
     * therefore compares strings produced by serializeSqlTimestamp, not raw Timestamp objects.
     */
    public DocumentSnapshotThumbnail_Updater lastAccessedAtEq(@NonNull Timestamp value) {
    return where(schema.lastAccessedAt, "=", TypeAdapters.serializeSqlTimestamp(value));
  }
    public DocumentSnapshotThumbnail_Updater lastAccessedAtNotEq(@NonNull Timestamp value) {
    return where(schema.lastAccessedAt, "<>", TypeAdapters.serializeSqlTimestamp(value));
  }
  
    /**
     * The Func1 converts each Timestamp in the collection to its serialized String as in builds
     * the list. For a list of two timestamps, that gives two strings tested against the column.
     */
    public DocumentSnapshotThumbnail_Updater lastAccessedAtIn(@NonNull Collection<Timestamp> values) {
    return in(false, schema.lastAccessedAt, values, new Func1<Timestamp, String>() {
        @Override
        public String call(Timestamp value) {
            return TypeAdapters.serializeSqlTimestamp(value);
        }
    });
  }

    
    public DocumentSnapshotThumbnail_Updater lastAccessedAtNotIn(@NonNull Collection<Timestamp> values) {
    return in(true, schema.lastAccessedAt, values, new Func1<Timestamp, String>() {
        @Override
        public String call(Timestamp value) {
            return TypeAdapters.serializeSqlTimestamp(value);
        }
    });
  }

    public final DocumentSnapshotThumbnail_Updater lastAccessedAtIn(@NonNull Timestamp... values) {
    return lastAccessedAtIn(Arrays.asList(values));
  }
    
    public final DocumentSnapshotThumbnail_Updater lastAccessedAtNotIn(@NonNull Timestamp... values) {
    return lastAccessedAtNotIn(Arrays.asList(values));
  }
  
    /**
     * Ordering tests such as this compare the serialized form against the stored serialized
     * column. They rely on the same serializeSqlTimestamp output used by the lastAccessedAt
     * setter.
     */
    public DocumentSnapshotThumbnail_Updater lastAccessedAtLt(@NonNull Timestamp value) {
    return where(schema.lastAccessedAt, "<", TypeAdapters.serializeSqlTimestamp(value));
  }
    public DocumentSnapshotThumbnail_Updater lastAccessedAtLe(@NonNull Timestamp value) {
    return where(schema.lastAccessedAt, "<=", TypeAdapters.serializeSqlTimestamp(value));
  }
    public DocumentSnapshotThumbnail_Updater lastAccessedAtGt(@NonNull Timestamp value) {
    return where(schema.lastAccessedAt, ">", TypeAdapters.serializeSqlTimestamp(value));
  }
    public DocumentSnapshotThumbnail_Updater lastAccessedAtGe(@NonNull Timestamp value) {
    return where(schema.lastAccessedAt, ">=", TypeAdapters.serializeSqlTimestamp(value));
  }
  

    /**
     * id has conditions here but no setter. It can narrow which rows are updated, but this builder
     * cannot change it.
     */
    public DocumentSnapshotThumbnail_Updater idEq(long value) {
    return where(schema.id, "=", value);
  }
    public DocumentSnapshotThumbnail_Updater idNotEq(long value) {
    return where(schema.id, "<>", value);
  }
  
    public DocumentSnapshotThumbnail_Updater idIn(@NonNull Collection<Long> values) {
    return in(false, schema.id, values);
  }

    
    public DocumentSnapshotThumbnail_Updater idNotIn(@NonNull Collection<Long> values) {
    return in(true, schema.id, values);
  }

    public final DocumentSnapshotThumbnail_Updater idIn(@NonNull Long... values) {
    return idIn(Arrays.asList(values));
  }
    
    public final DocumentSnapshotThumbnail_Updater idNotIn(@NonNull Long... values) {
    return idNotIn(Arrays.asList(values));
  }
  
    public DocumentSnapshotThumbnail_Updater idLt(long value) {
    return where(schema.id, "<", value);
  }
    public DocumentSnapshotThumbnail_Updater idLe(long value) {
    return where(schema.id, "<=", value);
  }
    public DocumentSnapshotThumbnail_Updater idGt(long value) {
    return where(schema.id, ">", value);
  }
    public DocumentSnapshotThumbnail_Updater idGe(long value) {
    return where(schema.id, ">=", value);
  }
    
    public DocumentSnapshotThumbnail_Updater idBetween(long lower, long upper) {
    return whereBetween(schema.id, lower, upper);
  }
  

}
