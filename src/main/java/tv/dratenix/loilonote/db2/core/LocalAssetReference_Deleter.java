/*
 * Builds conditional DELETE statements for LocalAssetReference rows over three long columns:
 * localAssetId, localNoteId and id. Each filter method turns its argument into a comparison, IN
 * list or range on the matching column of the schema and returns the deleter typed as this class,
 * so filters chain. The Orma base class holds the accumulated conditions and runs the deletion. A
 * deleter is made either from a connection plus schema or from an existing relation, and in the
 * latter case the schema is taken from that relation.
 */
package tv.dratenix.loilonote.db2.core;

import android.support.annotation.NonNull;

import com.github.gfx.android.orma.Deleter;
import com.github.gfx.android.orma.OrmaConnection;

import java.util.Arrays;
import java.util.Collection;

/**
 * SQL Deleter class for tv.dratenix.loilonote.db2.core.LocalAssetReference data model.
 * <p>
 * Deleter deletes records, including conditional clauses.
 **/
@SuppressWarnings("all")
public class LocalAssetReference_Deleter
        extends Deleter<LocalAssetReference, LocalAssetReference_Deleter> {

    /**
     * Column definitions that every filter reads; set once in a constructor and final, so the
     * target table cannot change after construction.
     */
    final LocalAssetReference_Schema schema;

    public LocalAssetReference_Deleter(OrmaConnection conn, LocalAssetReference_Schema schema) {
        super(conn);
        this.schema = schema;
    }

    /**
     * Starts from an existing relation, which is handed to the base class, and reuses its schema
     * so filters refer to the same columns the relation uses; the relation must not be null
     * because its schema is read.
     */
    public LocalAssetReference_Deleter(LocalAssetReference_Relation relation) {
        super(relation);
        this.schema = relation.getSchema();
    }

    /**
     * Overrides the base accessor with the narrower schema type, so callers get typed columns
     * without a cast.
     */
    @NonNull
    @Override
    public LocalAssetReference_Schema getSchema() {
        return schema;
    }

    // for normal Columns
    public LocalAssetReference_Deleter localAssetIdEq(long value) {
        // Adds an equality condition; for example localAssetIdEq(7) limits the deletion to rows
        // whose localAssetId is 7.
        return where(schema.localAssetId, "=", value);
    }

    public LocalAssetReference_Deleter localAssetIdNotEq(long value) {
        return where(schema.localAssetId, "<>", value);
    }

    public LocalAssetReference_Deleter localAssetIdIn(@NonNull Collection<Long> values) {
        // The first argument of in is the negation flag: false gives IN, while true, as in
        // localAssetIdNotIn, gives NOT IN over the same values.
        return in(false, schema.localAssetId, values);
    }

    public LocalAssetReference_Deleter localAssetIdNotIn(@NonNull Collection<Long> values) {
        return in(true, schema.localAssetId, values);
    }

    /**
     * The varargs form wraps the array with Arrays.asList and delegates to the collection
     * overload, so both forms build the same condition.
     */
    public final LocalAssetReference_Deleter localAssetIdIn(@NonNull Long... values) {
        return localAssetIdIn(Arrays.asList(values));
    }

    public final LocalAssetReference_Deleter localAssetIdNotIn(@NonNull Long... values) {
        return localAssetIdNotIn(Arrays.asList(values));
    }

    public LocalAssetReference_Deleter localAssetIdLt(long upperBound) {
        // Strict bound: localAssetIdLt(10) keeps 9 but not 10, while localAssetIdLe(10) also keeps
        // 10; Gt and Ge mirror this for lower bounds.
        return where(schema.localAssetId, "<", upperBound);
    }

    public LocalAssetReference_Deleter localAssetIdLe(long upperBound) {
        return where(schema.localAssetId, "<=", upperBound);
    }

    public LocalAssetReference_Deleter localAssetIdGt(long lowerBound) {
        return where(schema.localAssetId, ">", lowerBound);
    }

    public LocalAssetReference_Deleter localAssetIdGe(long lowerBound) {
        return where(schema.localAssetId, ">=", lowerBound);
    }

    public LocalAssetReference_Deleter localAssetIdBetween(long lowerBound, long upperBound) {
        // Range condition through the base whereBetween; SQL BETWEEN includes both bounds, so
        // localAssetIdBetween(3, 5) matches 3, 4 and 5, and a lower bound above the upper one
        // matches nothing.
        return whereBetween(schema.localAssetId, lowerBound, upperBound);
    }

    // for normal Columns
    public LocalAssetReference_Deleter localNoteIdEq(long value) {
        // Same filters as the localAssetId group, applied to the localNoteId column; the IN, bound
        // and range rules described there hold here too.
        return where(schema.localNoteId, "=", value);
    }

    public LocalAssetReference_Deleter localNoteIdNotEq(long value) {
        return where(schema.localNoteId, "<>", value);
    }

    public LocalAssetReference_Deleter localNoteIdIn(@NonNull Collection<Long> values) {
        return in(false, schema.localNoteId, values);
    }

    public LocalAssetReference_Deleter localNoteIdNotIn(@NonNull Collection<Long> values) {
        return in(true, schema.localNoteId, values);
    }

    public final LocalAssetReference_Deleter localNoteIdIn(@NonNull Long... values) {
        return localNoteIdIn(Arrays.asList(values));
    }

    public final LocalAssetReference_Deleter localNoteIdNotIn(@NonNull Long... values) {
        return localNoteIdNotIn(Arrays.asList(values));
    }

    public LocalAssetReference_Deleter localNoteIdLt(long upperBound) {
        return where(schema.localNoteId, "<", upperBound);
    }

    public LocalAssetReference_Deleter localNoteIdLe(long upperBound) {
        return where(schema.localNoteId, "<=", upperBound);
    }

    public LocalAssetReference_Deleter localNoteIdGt(long lowerBound) {
        return where(schema.localNoteId, ">", lowerBound);
    }

    public LocalAssetReference_Deleter localNoteIdGe(long lowerBound) {
        return where(schema.localNoteId, ">=", lowerBound);
    }

    public LocalAssetReference_Deleter localNoteIdBetween(long lowerBound, long upperBound) {
        return whereBetween(schema.localNoteId, lowerBound, upperBound);
    }

    // for normal Columns
    public LocalAssetReference_Deleter idEq(long value) {
        // Filters on the id column, the same column that LocalAssetReference_Relation.reload
        // matches against a model's id.
        return where(schema.id, "=", value);
    }

    public LocalAssetReference_Deleter idNotEq(long value) {
        return where(schema.id, "<>", value);
    }

    public LocalAssetReference_Deleter idIn(@NonNull Collection<Long> values) {
        return in(false, schema.id, values);
    }

    public LocalAssetReference_Deleter idNotIn(@NonNull Collection<Long> values) {
        return in(true, schema.id, values);
    }

    public final LocalAssetReference_Deleter idIn(@NonNull Long... values) {
        return idIn(Arrays.asList(values));
    }

    public final LocalAssetReference_Deleter idNotIn(@NonNull Long... values) {
        return idNotIn(Arrays.asList(values));
    }

    public LocalAssetReference_Deleter idLt(long upperBound) {
        return where(schema.id, "<", upperBound);
    }

    public LocalAssetReference_Deleter idLe(long upperBound) {
        return where(schema.id, "<=", upperBound);
    }

    public LocalAssetReference_Deleter idGt(long lowerBound) {
        return where(schema.id, ">", lowerBound);
    }

    public LocalAssetReference_Deleter idGe(long lowerBound) {
        return where(schema.id, ">=", lowerBound);
    }

    public LocalAssetReference_Deleter idBetween(long lowerBound, long upperBound) {
        return whereBetween(schema.id, lowerBound, upperBound);
    }

}
