/*
 * Builds an UPDATE for LocalAssetReference rows by chaining calls on one object. The setter
 * methods record new column values in the inherited contents map. The condition methods (Eq,
 * NotEq, In, NotIn, Lt, Le, Gt, Ge, Between) add WHERE tests on localAssetId, localNoteId or id
 * through the base class's where, in and whereBetween helpers. Every method returns this same
 * instance, so setters and conditions can be mixed in any order before the base class runs the
 * statement. Column objects for the conditions come from the schema field, which either
 * constructor sets once.
 */
package tv.dratenix.loilonote.db2.core;

import android.support.annotation.NonNull;

import com.github.gfx.android.orma.OrmaConnection;
import com.github.gfx.android.orma.Updater;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;

import tv.dratenix.loilonote.db2.TypeAdapters;

public class LocalAssetReference_Updater extends Updater<LocalAssetReference, LocalAssetReference_Updater> {
  /**
   * Supplies the column objects that every condition method passes to the base helpers; being
   * final, it stays the schema chosen at construction for the life of this updater.
   */
  final LocalAssetReference_Schema schema;

  public LocalAssetReference_Updater(OrmaConnection conn, LocalAssetReference_Schema schema) {
    super(conn);
    this.schema = schema;
  }

  /**
   * Takes the schema from the relation instead of a separate argument, so the update's conditions
   * use the same column definitions as that relation.
   */
  public LocalAssetReference_Updater(LocalAssetReference_Relation relation) {
    super(relation);
    this.schema = relation.getSchema();
  }

  @NonNull
  @Override
  public LocalAssetReference_Schema getSchema() {
    return schema;
  }

  // setters

  public LocalAssetReference_Updater localAssetId(long localAssetId) {
    // Values are keyed by the backquoted column name; calling the same setter twice puts under the
    // same key, so the later value replaces the earlier one.
    contents.put("`localAssetId`", localAssetId);
    return this;
  };

  public LocalAssetReference_Updater localNoteId(long localNoteId) {
    contents.put("`localNoteId`", localNoteId);
    return this;
  };

  /**
   * The boolean is stored as passed, with no adapter, like the two id setters above.
   */
  public LocalAssetReference_Updater isSaveExperienced(boolean isSaveExperienced) {
    contents.put("`isSaveExperienced`", isSaveExperienced);
    return this;
  };

  public LocalAssetReference_Updater isUploading(boolean isUploading) {
    contents.put("`isUploading`", isUploading);
    return this;
  };

  public LocalAssetReference_Updater isCompleted(boolean isCompleted) {
    contents.put("`isCompleted`", isCompleted);
    return this;
  };

  /**
   * Unlike the other setters, this converts the Timestamp with TypeAdapters.serializeSqlTimestamp
   * first, so the column receives the adapter's serialized form rather than the Timestamp object;
   * the argument must not be null.
   */
  public LocalAssetReference_Updater createdAt(@NonNull Timestamp createdAt) {
    contents.put("`createdAt`", TypeAdapters.serializeSqlTimestamp(createdAt));
    return this;
  };


  /**
   * Each condition call adds one comparison to this same updater, so
   * localAssetIdEq(7).localNoteIdEq(2) leaves both tests on the statement.
   */
  public LocalAssetReference_Updater localAssetIdEq(long value) {
    return where(schema.localAssetId, "=", value);
  }
  public LocalAssetReference_Updater localAssetIdNotEq(long value) {
    return where(schema.localAssetId, "<>", value);
  }
  /**
   * The first argument to in selects negation: false here builds an IN test, and true in
   * localAssetIdNotIn below builds NOT IN over the same kind of collection.
   */
  public LocalAssetReference_Updater localAssetIdIn(@NonNull Collection<Long> values) {
    return in(false, schema.localAssetId, values);
  }
  public LocalAssetReference_Updater localAssetIdNotIn(@NonNull Collection<Long> values) {
    return in(true, schema.localAssetId, values);
  }

  /**
   * Varargs form: localAssetIdIn(3L, 5L) wraps the array with Arrays.asList into [3, 5] and
   * delegates to the collection overload; final, so subclasses cannot change that delegation.
   */
  public final LocalAssetReference_Updater localAssetIdIn(@NonNull Long ... values) {
    return localAssetIdIn(Arrays.asList(values));
  }
  public final LocalAssetReference_Updater localAssetIdNotIn(@NonNull Long ... values) {
    return localAssetIdNotIn(Arrays.asList(values));
  }
  public LocalAssetReference_Updater localAssetIdLt(long value) {
    return where(schema.localAssetId, "<", value);
  }
  public LocalAssetReference_Updater localAssetIdLe(long value) {
    return where(schema.localAssetId, "<=", value);
  }
  public LocalAssetReference_Updater localAssetIdGt(long value) {
    return where(schema.localAssetId, ">", value);
  }
  public LocalAssetReference_Updater localAssetIdGe(long value) {
    return where(schema.localAssetId, ">=", value);
  }
  /**
   * Both bounds are inclusive: localAssetIdBetween(10, 20) matches 10 and 20 as well as the values
   * between them.
   */
  public LocalAssetReference_Updater localAssetIdBetween(long startInclusive, long endInclusive) {
    return whereBetween(schema.localAssetId, startInclusive, endInclusive);
  }

  /**
   * The same set of comparisons as for localAssetId, applied to the localNoteId column.
   */
  public LocalAssetReference_Updater localNoteIdEq(long value) {
    return where(schema.localNoteId, "=", value);
  }
  public LocalAssetReference_Updater localNoteIdNotEq(long value) {
    return where(schema.localNoteId, "<>", value);
  }
  public LocalAssetReference_Updater localNoteIdIn(@NonNull Collection<Long> values) {
    return in(false, schema.localNoteId, values);
  }
  public LocalAssetReference_Updater localNoteIdNotIn(@NonNull Collection<Long> values) {
    return in(true, schema.localNoteId, values);
  }

  public final LocalAssetReference_Updater localNoteIdIn(@NonNull Long ... values) {
    return localNoteIdIn(Arrays.asList(values));
  }
  public final LocalAssetReference_Updater localNoteIdNotIn(@NonNull Long ... values) {
    return localNoteIdNotIn(Arrays.asList(values));
  }
  public LocalAssetReference_Updater localNoteIdLt(long value) {
    return where(schema.localNoteId, "<", value);
  }
  public LocalAssetReference_Updater localNoteIdLe(long value) {
    return where(schema.localNoteId, "<=", value);
  }
  public LocalAssetReference_Updater localNoteIdGt(long value) {
    return where(schema.localNoteId, ">", value);
  }
  public LocalAssetReference_Updater localNoteIdGe(long value) {
    return where(schema.localNoteId, ">=", value);
  }
  public LocalAssetReference_Updater localNoteIdBetween(long startInclusive, long endInclusive) {
    return whereBetween(schema.localNoteId, startInclusive, endInclusive);
  }

  /**
   * Conditions on the id column; for example idEq(42) limits the update to rows whose id equals
   * 42.
   */
  public LocalAssetReference_Updater idEq(long value) {
    return where(schema.id, "=", value);
  }
  public LocalAssetReference_Updater idNotEq(long value) {
    return where(schema.id, "<>", value);
  }
  public LocalAssetReference_Updater idIn(@NonNull Collection<Long> values) {
    return in(false, schema.id, values);
  }
  public LocalAssetReference_Updater idNotIn(@NonNull Collection<Long> values) {
    return in(true, schema.id, values);
  }

  public final LocalAssetReference_Updater idIn(@NonNull Long ... values) {
    return idIn(Arrays.asList(values));
  }
  public final LocalAssetReference_Updater idNotIn(@NonNull Long ... values) {
    return idNotIn(Arrays.asList(values));
  }
  public LocalAssetReference_Updater idLt(long value) {
    return where(schema.id, "<", value);
  }
  public LocalAssetReference_Updater idLe(long value) {
    return where(schema.id, "<=", value);
  }
  public LocalAssetReference_Updater idGt(long value) {
    return where(schema.id, ">", value);
  }
  public LocalAssetReference_Updater idGe(long value) {
    return where(schema.id, ">=", value);
  }
  /**
   * Inclusive on both ends, as with the other Between methods: idBetween(1, 3) covers ids 1, 2 and
   * 3.
   */
  public LocalAssetReference_Updater idBetween(long startInclusive, long endInclusive) {
    return whereBetween(schema.id, startInclusive, endInclusive);
  }

}
