/*
 * Callbacks for item additions (single or bulk), item removals with their positions, and clearing
 * a collection.
 */
package tv.dratenix.utils;

import java.util.Collection;

public interface CollectionObserver<T> {
    void onAdded(final T newItem, final int pos);

    void onAdded(final Collection<? extends T> newItem, final int pos);

    void onRemoved(final T removedItem, final int pos);

    void onCleared();
}
