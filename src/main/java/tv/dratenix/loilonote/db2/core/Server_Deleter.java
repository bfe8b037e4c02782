/*
 * Builds DELETE statements for the Server table. Condition methods on uri and id add filters
 * through the inherited where, in and whereBetween, each returning this deleter so calls chain. A
 * deleter either starts from a connection and schema or takes over a relation's state and schema,
 * which is how Server_Relation.deleter() creates it.
 */
package tv.dratenix.loilonote.db2.core;

import android.support.annotation.NonNull;

import com.github.gfx.android.orma.Deleter;
import com.github.gfx.android.orma.OrmaConnection;

import java.util.Arrays;
import java.util.Collection;

/**
 * Naming this class as the second type parameter lets inherited chain methods return
 * Server_Deleter.
 */
public class Server_Deleter extends Deleter<Server, Server_Deleter> {
  final Server_Schema schema;
  public Server_Deleter(OrmaConnection conn, Server_Schema schema) {
    super(conn);
    this.schema = schema;
  }

  /**
   * The cast assumes the relation carries a Server_Schema; any other schema makes it throw
   * ClassCastException.
   */
  public Server_Deleter(Server_Relation relation) {
    super(relation);
    this.schema = (Server_Schema) relation.getSchema();
  }

  @NonNull
  @Override
  public Server_Schema getSchema() {
    return schema;
  }


    // The followings are shortcut methods for type-safety.
    public Server_Deleter uriEq(@NonNull String value) { return where(schema.uri, "=", value); }
    public Server_Deleter uriNotEq(@NonNull String value) { return where(schema.uri, "<>", value); }
    /**
     * false asks for rows whose uri is in the collection; the NotIn form passes true for the
     * opposite.
     */
    public Server_Deleter uriIn(@NonNull Collection<String> values) { return in(false, schema.uri, values); }
    public Server_Deleter uriNotIn(@NonNull Collection<String> values) { return in(true, schema.uri, values); }
    /**
     * Wraps the array with Arrays.asList, so uriIn("a", "b") reaches in(false, schema.uri, ["a",
     * "b"]).
     */
    public final Server_Deleter uriIn(@NonNull String... values) { return uriIn(Arrays.asList(values)); }
    public final Server_Deleter uriNotIn(@NonNull String... values) { return uriNotIn(Arrays.asList(values)); } public Server_Deleter uriLt(@NonNull String value) { return where(schema.uri, "<", value); }
    public Server_Deleter uriLe(@NonNull String value) { return where(schema.uri, "<=", value); }
    public Server_Deleter uriGt(@NonNull String value) { return where(schema.uri, ">", value); }
    public Server_Deleter uriGe(@NonNull String value) { return where(schema.uri, ">=", value); }
    public Server_Deleter idEq(long value) { return where(schema.id, "=", value); }
    public Server_Deleter idNotEq(long value) { return where(schema.id, "<>", value); }
    public Server_Deleter idIn(@NonNull Collection<Long> values) { return in(false, schema.id, values); }
    public Server_Deleter idNotIn(@NonNull Collection<Long> values) { return in(true, schema.id, values); }
    public final Server_Deleter idIn(@NonNull Long... values) { return idIn(Arrays.asList(values)); }
    public final Server_Deleter idNotIn(@NonNull Long... values) { return idNotIn(Arrays.asList(values)); } public Server_Deleter idLt(long value) { return where(schema.id, "<", value); }
    public Server_Deleter idLe(long value) { return where(schema.id, "<=", value); }
    public Server_Deleter idGt(long value) { return where(schema.id, ">", value); }
    public Server_Deleter idGe(long value) { return where(schema.id, ">=", value); }
    /**
     * Range filter on id from lower to upper via the inherited whereBetween.
     */
    public Server_Deleter idBetween(long lower, long upper) { return whereBetween(schema.id, lower, upper); }
}
