/*
 * Represents a filtered, ordered view of the Server table and passes that state on to selectors,
 * updaters and deleters. Condition and order-by shortcuts add to the relation through the
 * inherited where, in, whereBetween and orderBy. selector(), updater() and deleter() each build a
 * new object from this relation, so they start with its conditions. reload re-reads one Server by
 * its id through a selector.
 */
package tv.dratenix.loilonote.db2.core;

import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;

import com.github.gfx.android.orma.OrmaConnection;
import com.github.gfx.android.orma.Relation;

import java.util.Arrays;
import java.util.Collection;

public class Server_Relation extends Relation<Server, Server_Relation> {
  /**
   * Column objects for the shortcuts; copied from the source relation when built through the copy
   * constructor.
   */
  final Server_Schema schema;

  public Server_Relation(OrmaConnection conn, Server_Schema schema) {
    super(conn);
    this.schema = schema;
  }

  public Server_Relation(Server_Relation relation) {
    super(relation);
    // The cast assumes the source relation holds a Server_Schema, which holds for relations made
    // by either constructor here.
    this.schema = (Server_Schema) relation.getSchema();
  }

  @Override
  public Server_Relation clone() {
    // Builds the copy through the copy constructor, so clone returns the concrete Server_Relation
    // type with the same schema.
    return new Server_Relation(this);
  }

  @NonNull
  @Override
  public Server_Schema getSchema() {
    return schema;
  }

  
  @CheckResult @NonNull
  public Server reload(@NonNull Server model) {
    // Looks up the row by id alone, so other fields of the passed model play no part; the model is
    // not modified, which is why @CheckResult asks callers to use the returned Server.
    return selector()
            .idEq(model.getId())
            .value();
  }
  

  @NonNull @Override
  public Server_Selector selector() {
    // Passing this relation hands its conditions to the selector; updater() and deleter() below do
    // the same.
    return new Server_Selector(this);
  }

  @NonNull @Override
  public Server_Updater updater() {
    return new Server_Updater(this);
  }

  @NonNull @Override
  public Server_Deleter deleter() {
    return new Server_Deleter(this);
  }

    // The followings are shortcut methods for type-safety.
    public Server_Relation uriEq(@NonNull String value) { return where(schema.uri, "=", value); }
    /**
     * Condition shortcuts mirror those of Server_Deleter, but they return this relation so that
     * further conditions, ordering or a selector can follow.
     */
    public Server_Relation uriNotEq(@NonNull String value) { return where(schema.uri, "<>", value); }
    /**
     * The false flag gives a membership test; uriNotIn passes true for the negated form.
     */
    public Server_Relation uriIn(@NonNull Collection<String> values) { return in(false, schema.uri, values); }
    public Server_Relation uriNotIn(@NonNull Collection<String> values) { return in(true, schema.uri, values); }
    /**
     * Varargs form; the array is wrapped with Arrays.asList and handed to the Collection overload.
     */
    public final Server_Relation uriIn(@NonNull String... values) { return uriIn(Arrays.asList(values)); }
    public final Server_Relation uriNotIn(@NonNull String... values) { return uriNotIn(Arrays.asList(values)); } public Server_Relation uriLt(@NonNull String value) { return where(schema.uri, "<", value); }
    public Server_Relation uriLe(@NonNull String value) { return where(schema.uri, "<=", value); }
    public Server_Relation uriGt(@NonNull String value) { return where(schema.uri, ">", value); }
    public Server_Relation uriGe(@NonNull String value) { return where(schema.uri, ">=", value); }
    public Server_Relation idEq(long value) { return where(schema.id, "=", value); }
    public Server_Relation idNotEq(long value) { return where(schema.id, "<>", value); }
    public Server_Relation idIn(@NonNull Collection<Long> values) { return in(false, schema.id, values); }
    public Server_Relation idNotIn(@NonNull Collection<Long> values) { return in(true, schema.id, values); }
    public final Server_Relation idIn(@NonNull Long... values) { return idIn(Arrays.asList(values)); }
    public final Server_Relation idNotIn(@NonNull Long... values) { return idNotIn(Arrays.asList(values)); } public Server_Relation idLt(long value) { return where(schema.id, "<", value); }
    public Server_Relation idLe(long value) { return where(schema.id, "<=", value); }
    public Server_Relation idGt(long value) { return where(schema.id, ">", value); }
    public Server_Relation idGe(long value) { return where(schema.id, ">=", value); }
    /**
     * Range filter on id between lower and upper via whereBetween.
     */
    public Server_Relation idBetween(long lower, long upper) { return whereBetween(schema.id, lower, upper); }

  // The followings are shortcut methods for order by.

  public Server_Relation orderByUriAsc() {
    // Each order shortcut hands an ordering term built from the schema column to orderBy, so no
    // column name is written as text.
    return orderBy(schema.uri.orderInAscending());
  }

  public Server_Relation orderByUriDesc() {
    return orderBy(schema.uri.orderInDescending());
  }

  public Server_Relation orderByIdAsc() {
    return orderBy(schema.id.orderInAscending());
  }

  public Server_Relation orderByIdDesc() {
    // Descending counterpart of orderByIdAsc, built the same way from schema.id.
    return orderBy(schema.id.orderInDescending());
  }

};
