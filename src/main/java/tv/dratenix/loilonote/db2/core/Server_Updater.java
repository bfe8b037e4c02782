/*
 * Builds UPDATE statements for the Server table on top of Orma's Updater. The uri and createdAt
 * setters store new values in the inherited contents under the backtick-quoted column name, with
 * createdAt turned by TypeAdapters into the same text that inserts write. The where, in and
 * whereBetween methods pick which rows change, using the same uri and id conditions as
 * Server_Selector. Each method returns a Server_Updater, so setters and conditions chain.
 */
package tv.dratenix.loilonote.db2.core;

import android.support.annotation.NonNull;

import com.github.gfx.android.orma.OrmaConnection;
import com.github.gfx.android.orma.Updater;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;

import tv.dratenix.loilonote.db2.TypeAdapters;

public class Server_Updater extends Updater<Server, Server_Updater> {
    /**
     * Supplies the ColumnDefs that the conditions refer to.
     */
    final Server_Schema schema;

    public Server_Updater(OrmaConnection conn,
            Server_Schema schema) {
        super(conn);
        this.schema = schema;
    }

    /**
     * Starts from a Server_Relation and reuses that relation's schema.
     */
    public Server_Updater(Server_Relation relation) {
        super(relation);
        this.schema = relation.getSchema();
    }

    @Override
    @NonNull
    public Server_Schema getSchema() {
        return schema;
    }

    /**
     * The key is the backtick-quoted column name from the table definition; there is no setter for
     * id, the primary key.
     */
    public Server_Updater uri(@NonNull String value) {
        contents.put("`uri`", value);
        return this;
    }

    /**
     * Serialized with TypeAdapters.serializeSqlTimestamp so the stored text has the same form as
     * rows written by Server_Schema.convertToArgs and bindArgs.
     */
    public Server_Updater createdAt(@NonNull Timestamp value) {
        contents.put("`createdAt`", TypeAdapters.serializeSqlTimestamp(value));
        return this;
    }

    /**
     * Conditions mirror Server_Selector: each passes the schema's column to the base class's where
     * or in and returns this updater type.
     */
    public Server_Updater uriEq(@NonNull String value) {
        return where(schema.uri, "=", value);
    }

    public Server_Updater uriNotEq(@NonNull String value) {
        return where(schema.uri, "<>", value);
    }

    public Server_Updater uriIn(@NonNull Collection<String> values) {
        return in(false, schema.uri, values);
    }

    public Server_Updater uriNotIn(@NonNull Collection<String> values) {
        return in(true, schema.uri, values);
    }

    /**
     * The varargs form wraps the values with Arrays.asList and delegates to the Collection
     * overload.
     */
    public final Server_Updater uriIn(@NonNull String... values) {
        return uriIn(Arrays.asList(values));
    }

    public final Server_Updater uriNotIn(@NonNull String... values) {
        return uriNotIn(Arrays.asList(values));
    }

    public Server_Updater uriLt(@NonNull String value) {
        return where(schema.uri, "<", value);
    }

    public Server_Updater uriLe(@NonNull String value) {
        return where(schema.uri, "<=", value);
    }

    public Server_Updater uriGt(@NonNull String value) {
        return where(schema.uri, ">", value);
    }

    public Server_Updater uriGe(@NonNull String value) {
        return where(schema.uri, ">=", value);
    }

    public Server_Updater idEq(long value) {
        return where(schema.id, "=", value);
    }

    public Server_Updater idNotEq(long value) {
        return where(schema.id, "<>", value);
    }

    /**
     * in gets false here and true in idNotIn, which is the only difference between the two
     * methods.
     */
    public Server_Updater idIn(@NonNull Collection<Long> values) {
        return in(false, schema.id, values);
    }

    public Server_Updater idNotIn(@NonNull Collection<Long> values) {
        return in(true, schema.id, values);
    }

    public final Server_Updater idIn(@NonNull Long... values) {
        return idIn(Arrays.asList(values));
    }

    public final Server_Updater idNotIn(@NonNull Long... values) {
        return idNotIn(Arrays.asList(values));
    }

    public Server_Updater idLt(long value) {
        return where(schema.id, "<", value);
    }

    public Server_Updater idLe(long value) {
        return where(schema.id, "<=", value);
    }

    public Server_Updater idGt(long value) {
        return where(schema.id, ">", value);
    }

    public Server_Updater idGe(long value) {
        return where(schema.id, ">=", value);
    }

    /**
     * Range condition on id through the base class's whereBetween.
     */
    public Server_Updater idBetween(long begin, long end) {
        return whereBetween(schema.id, begin, end);
    }
}
