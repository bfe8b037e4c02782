/*
 * Builds SELECT conditions and ordering for the Server table on top of Orma's Selector. Each
 * method hands one of the schema's ColumnDefs to the base class's where, in, whereBetween or
 * orderBy and returns a Server_Selector, so calls chain, for example idGe(10).orderByUriAsc().
 * Conditions and orderings exist only for uri and id; this class offers none for createdAt.
 */
package tv.dratenix.loilonote.db2.core;

import android.support.annotation.NonNull;

import com.github.gfx.android.orma.OrmaConnection;
import com.github.gfx.android.orma.Selector;

import java.util.Arrays;
import java.util.Collection;

public class Server_Selector extends Selector<Server, Server_Selector> {
    /**
     * Source of the ColumnDefs that every condition and ordering refers to; copies and
     * relation-based selectors take it from their source.
     */
    final Server_Schema schema;

    public Server_Selector(OrmaConnection conn,
            Server_Schema schema) {
        super(conn);
        this.schema = schema;
    }

    /**
     * Carries over the schema of the selector being copied; clone relies on this constructor.
     */
    @SuppressWarnings("CopyConstructorMissesField")
    public Server_Selector(Server_Selector other) {
        super(other);
        this.schema = other.getSchema();
    }

    /**
     * Starts from a Server_Relation and reuses that relation's schema.
     */
    public Server_Selector(Server_Relation relation) {
        super(relation);
        this.schema = relation.getSchema();
    }

    @Override
    public Server_Selector clone() {
        return new Server_Selector(this);
    }

    @Override
    @NonNull
    public Server_Schema getSchema() {
        return schema;
    }

    public Server_Selector uriEq(@NonNull String value) {
        return where(schema.uri, "=", value);
    }

    public Server_Selector uriNotEq(@NonNull String value) {
        return where(schema.uri, "<>", value);
    }

    /**
     * The boolean passed to in is false here and true in uriNotIn, which is the only difference
     * between the two methods.
     */
    public Server_Selector uriIn(@NonNull Collection<String> values) {
        return in(false, schema.uri, values);
    }

    public Server_Selector uriNotIn(@NonNull Collection<String> values) {
        return in(true, schema.uri, values);
    }

    /**
     * The varargs form wraps the values with Arrays.asList and delegates to the Collection
     * overload.
     */
    public final Server_Selector uriIn(@NonNull String... values) {
        return uriIn(Arrays.asList(values));
    }

    public final Server_Selector uriNotIn(@NonNull String... values) {
        return uriNotIn(Arrays.asList(values));
    }

    /**
     * uri comparisons compare TEXT values in SQLite, not numbers.
     */
    public Server_Selector uriLt(@NonNull String value) {
        return where(schema.uri, "<", value);
    }

    public Server_Selector uriLe(@NonNull String value) {
        return where(schema.uri, "<=", value);
    }

    public Server_Selector uriGt(@NonNull String value) {
        return where(schema.uri, ">", value);
    }

    public Server_Selector uriGe(@NonNull String value) {
        return where(schema.uri, ">=", value);
    }

    /**
     * id conditions take a primitive long, so a null id cannot be passed.
     */
    public Server_Selector idEq(long value) {
        return where(schema.id, "=", value);
    }

    public Server_Selector idNotEq(long value) {
        return where(schema.id, "<>", value);
    }

    public Server_Selector idIn(@NonNull Collection<Long> values) {
        return in(false, schema.id, values);
    }

    public Server_Selector idNotIn(@NonNull Collection<Long> values) {
        return in(true, schema.id, values);
    }

    public final Server_Selector idIn(@NonNull Long... values) {
        return idIn(Arrays.asList(values));
    }

    public final Server_Selector idNotIn(@NonNull Long... values) {
        return idNotIn(Arrays.asList(values));
    }

    public Server_Selector idLt(long value) {
        return where(schema.id, "<", value);
    }

    public Server_Selector idLe(long value) {
        return where(schema.id, "<=", value);
    }

    public Server_Selector idGt(long value) {
        return where(schema.id, ">", value);
    }

    public Server_Selector idGe(long value) {
        return where(schema.id, ">=", value);
    }

    /**
     * Passes both bounds to the base class's whereBetween on the id column.
     */
    public Server_Selector idBetween(long begin, long end) {
        return whereBetween(schema.id, begin, end);
    }

    /**
     * Orderings come from the column's orderInAscending or orderInDescending, applied through the
     * base class's orderBy.
     */
    public Server_Selector orderByUriAsc() {
        return orderBy(schema.uri.orderInAscending());
    }

    public Server_Selector orderByUriDesc() {
        return orderBy(schema.uri.orderInDescending());
    }

    public Server_Selector orderByIdAsc() {
        return orderBy(schema.id.orderInAscending());
    }

    public Server_Selector orderByIdDesc() {
        return orderBy(schema.id.orderInDescending());
    }
}
