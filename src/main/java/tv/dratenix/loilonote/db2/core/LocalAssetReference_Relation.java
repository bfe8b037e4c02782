/*
 * Describes a reusable, filterable and orderable set of LocalAssetReference rows, from which
 * selectors, updaters and deleters are created. Filters on localAssetId, localNoteId and id,
 * together with the orderBy methods, add to the conditions that the Orma base class keeps; each
 * returns the relation typed as this class so calls chain. selector(), updater() and deleter()
 * each build a new operation object from this relation, so the deleter in this package receives
 * the relation's state through its relation constructor. clone() goes through the copy
 * constructor, and reload() uses a selector to fetch a fresh copy of one row by its id.
 */
package tv.dratenix.loilonote.db2.core;

import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;

import com.github.gfx.android.orma.OrmaConnection;
import com.github.gfx.android.orma.Relation;

import java.util.Arrays;
import java.util.Collection;

/**
 * SQL Relation class for tv.dratenix.loilonote.db2.core.LocalAssetReference data model.
 * <p>
 * Relation allows to build any SQL queries for LocalAssetReference.
 **/
@SuppressWarnings("all")
public class LocalAssetReference_Relation
        extends Relation<LocalAssetReference, LocalAssetReference_Relation> {

    /**
     * Read by every filter and ordering method, and passed on to relations built from this one
     * through the copy constructor.
     */
    final LocalAssetReference_Schema schema;

    public LocalAssetReference_Relation(OrmaConnection conn, LocalAssetReference_Schema schema) {
        super(conn);
        this.schema = schema;
    }

    public LocalAssetReference_Relation(LocalAssetReference_Relation relation) {
        // Copy constructor: the base class takes over the source relation's state, and the schema
        // reference is reused rather than rebuilt.
        super(relation);
        this.schema = relation.getSchema();
    }

    @Override
    public LocalAssetReference_Relation clone() {
        // Delegates to the copy constructor, so a clone carries the same schema and whatever state
        // the base class copies from the source.
        return new LocalAssetReference_Relation(this);
    }

    @NonNull
    @Override
    public LocalAssetReference_Schema getSchema() {
        return schema;
    }

    @CheckResult
    @NonNull
    public LocalAssetReference reload(@NonNull LocalAssetReference model) {
        // Looks the model up again by its id through a selector built from this relation, so
        // filters already on the relation also narrow the lookup; because the result is @NonNull,
        // a missing row is not reported as null.
        return selector().idEq(model.getId()).value();
    }

    @NonNull
    @Override
    public LocalAssetReference_Selector selector() {
        return new LocalAssetReference_Selector(this);
    }

    @NonNull
    @Override
    public LocalAssetReference_Updater updater() {
        return new LocalAssetReference_Updater(this);
    }

    @NonNull
    @Override
    public LocalAssetReference_Deleter deleter() {
        // Hands this relation to the deleter's relation constructor, which also takes this
        // relation's schema.
        return new LocalAssetReference_Deleter(this);
    }

    // for normal Columns
    public LocalAssetReference_Relation localAssetIdEq(long value) {
        // Adds an equality filter; localAssetIdEq(7) restricts this relation to rows whose
        // localAssetId is 7.
        return where(schema.localAssetId, "=", value);
    }

    public LocalAssetReference_Relation localAssetIdNotEq(long value) {
        return where(schema.localAssetId, "<>", value);
    }

    public LocalAssetReference_Relation localAssetIdIn(@NonNull Collection<Long> values) {
        // The first argument of in is the negation flag: false gives IN, while true, as in
        // localAssetIdNotIn, gives NOT IN over the same values.
        return in(false, schema.localAssetId, values);
    }

    public LocalAssetReference_Relation localAssetIdNotIn(@NonNull Collection<Long> values) {
        return in(true, schema.localAssetId, values);
    }

    public final LocalAssetReference_Relation localAssetIdIn(@NonNull Long... values) {
        // The varargs form wraps the array with Arrays.asList and delegates to the collection
        // overload, so both forms build the same condition.
        return localAssetIdIn(Arrays.asList(values));
    }

    public final LocalAssetReference_Relation localAssetIdNotIn(@NonNull Long... values) {
        return localAssetIdNotIn(Arrays.asList(values));
    }

    public LocalAssetReference_Relation localAssetIdLt(long upperBound) {
        // Strict bound: localAssetIdLt(10) keeps 9 but not 10, while localAssetIdLe(10) also keeps
        // 10; Gt and Ge mirror this for lower bounds.
        return where(schema.localAssetId, "<", upperBound);
    }

    public LocalAssetReference_Relation localAssetIdLe(long upperBound) {
        return where(schema.localAssetId, "<=", upperBound);
    }

    public LocalAssetReference_Relation localAssetIdGt(long lowerBound) {
        return where(schema.localAssetId, ">", lowerBound);
    }

    public LocalAssetReference_Relation localAssetIdGe(long lowerBound) {
        return where(schema.localAssetId, ">=", lowerBound);
    }

    public LocalAssetReference_Relation localAssetIdBetween(long lowerBound, long upperBound) {
        // SQL BETWEEN includes both bounds, so localAssetIdBetween(3, 5) matches 3, 4 and 5, and a
        // lower bound above the upper one matches nothing.
        return whereBetween(schema.localAssetId, lowerBound, upperBound);
    }

    // for normal Columns
    public LocalAssetReference_Relation localNoteIdEq(long value) {
        // Same filters as the localAssetId group, applied to the localNoteId column; the IN, bound
        // and range rules described there hold here too.
        return where(schema.localNoteId, "=", value);
    }

    public LocalAssetReference_Relation localNoteIdNotEq(long value) {
        return where(schema.localNoteId, "<>", value);
    }

    public LocalAssetReference_Relation localNoteIdIn(@NonNull Collection<Long> values) {
        return in(false, schema.localNoteId, values);
    }

    public LocalAssetReference_Relation localNoteIdNotIn(@NonNull Collection<Long> values) {
        return in(true, schema.localNoteId, values);
    }

    public final LocalAssetReference_Relation localNoteIdIn(@NonNull Long... values) {
        return localNoteIdIn(Arrays.asList(values));
    }

    public final LocalAssetReference_Relation localNoteIdNotIn(@NonNull Long... values) {
        return localNoteIdNotIn(Arrays.asList(values));
    }

    public LocalAssetReference_Relation localNoteIdLt(long upperBound) {
        return where(schema.localNoteId, "<", upperBound);
    }

    public LocalAssetReference_Relation localNoteIdLe(long upperBound) {
        return where(schema.localNoteId, "<=", upperBound);
    }

    public LocalAssetReference_Relation localNoteIdGt(long lowerBound) {
        return where(schema.localNoteId, ">", lowerBound);
    }

    public LocalAssetReference_Relation localNoteIdGe(long lowerBound) {
        return where(schema.localNoteId, ">=", lowerBound);
    }

    public LocalAssetReference_Relation localNoteIdBetween(long lowerBound, long upperBound) {
        return whereBetween(schema.localNoteId, lowerBound, upperBound);
    }

    // for normal Columns
    public LocalAssetReference_Relation idEq(long value) {
        // Filters on the id column, which reload also uses through the selector's idEq to find a
        // model's row.
        return where(schema.id, "=", value);
    }

    public LocalAssetReference_Relation idNotEq(long value) {
        return where(schema.id, "<>", value);
    }

    public LocalAssetReference_Relation idIn(@NonNull Collection<Long> values) {
        return in(false, schema.id, values);
    }

    public LocalAssetReference_Relation idNotIn(@NonNull Collection<Long> values) {
        return in(true, schema.id, values);
    }

    public final LocalAssetReference_Relation idIn(@NonNull Long... values) {
        return idIn(Arrays.asList(values));
    }

    public final LocalAssetReference_Relation idNotIn(@NonNull Long... values) {
        return idNotIn(Arrays.asList(values));
    }

    public LocalAssetReference_Relation idLt(long upperBound) {
        return where(schema.id, "<", upperBound);
    }

    public LocalAssetReference_Relation idLe(long upperBound) {
        return where(schema.id, "<=", upperBound);
    }

    public LocalAssetReference_Relation idGt(long lowerBound) {
        return where(schema.id, ">", lowerBound);
    }

    public LocalAssetReference_Relation idGe(long lowerBound) {
        return where(schema.id, ">=", lowerBound);
    }

    public LocalAssetReference_Relation idBetween(long lowerBound, long upperBound) {
        return whereBetween(schema.id, lowerBound, upperBound);
    }

    public LocalAssetReference_Relation orderByLocalAssetIdAsc() {
        // Sorts by localAssetId through the column's ascending ordering term; for example, rows
        // with values 3, 1 and 2 come back as 1, 2, 3, and the Desc variant reverses that.
        return orderBy(schema.localAssetId.orderInAscending());
    }

    public LocalAssetReference_Relation orderByLocalAssetIdDesc() {
        return orderBy(schema.localAssetId.orderInDescending());
    }

    public LocalAssetReference_Relation orderByLocalNoteIdAsc() {
        return orderBy(schema.localNoteId.orderInAscending());
    }

    public LocalAssetReference_Relation orderByLocalNoteIdDesc() {
        return orderBy(schema.localNoteId.orderInDescending());
    }

    public LocalAssetReference_Relation orderByIdAsc() {
        // Sorts by id; for example, localNoteIdEq(n).orderByIdAsc() lists the rows for note n in
        // increasing id order.
        return orderBy(schema.id.orderInAscending());
    }

    public LocalAssetReference_Relation orderByIdDesc() {
        return orderBy(schema.id.orderInDescending());
    }

}
