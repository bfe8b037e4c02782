// Stands in for Orma's Relation (com.github.gfx.android.orma), which no registry serves.
package com.github.gfx.android.orma;

import java.util.ArrayList;
import java.util.List;

/** Conditions and order over one table that hands them on to a selector, updater or deleter. */
public abstract class Relation<Model, R extends Relation<Model, R>> extends Conditions<Model, R> {
    final List<String> orders;

    public Relation(OrmaConnection conn) {
        super(conn);
        orders = new ArrayList<>();
    }

    public Relation(Relation<Model, ?> other) {
        super(other);
        orders = new ArrayList<>(other.orders);
    }

    @SuppressWarnings("unchecked")
    public R orderBy(String order) {
        orders.add(order);
        return (R) this;
    }

    public abstract Selector<Model, ?> selector();

    public abstract Updater<Model, ?> updater();

    public abstract Deleter<Model, ?> deleter();
}
