/*
 * Sends add, remove and clear events to the observers registered on the inherited
 * ConcurrentObservable. Each notify method wraps the callback in an Action1 and hands it to
 * notifyEach, which calls it on the caller's thread, once for each observer, in order.
 */
package tv.dratenix.utils;

import java.util.Collection;

import tv.dratenix.support.Action1;

public class CollectionObservableBase<TItem, TObserver extends CollectionObserver<TItem>> extends ConcurrentObservable<TObserver> {

    public void notifyAdded(final TItem newItem, final int pos) {
        notifyEach(new Action1<TObserver>() {
            @Override
            public void run(final TObserver observer) {
                observer.onAdded(newItem, pos);
            }
        });
    }

    /**
     * A bulk add passes the whole collection with one position rather than raising one event per
     * item.
     */
    public void notifyAdded(final Collection<? extends TItem> newItem, final int pos) {
        notifyEach(new Action1<TObserver>() {
            @Override
            public void run(final TObserver observer) {
                observer.onAdded(newItem, pos);
            }
        });
    }

    public void notifyRemoved(final TItem removedItem, final int pos) {
        notifyEach(new Action1<TObserver>() {
            @Override
            public void run(final TObserver observer) {
                observer.onRemoved(removedItem, pos);
            }
        });
    }

    /**
     * No items or positions are passed, so observers must drop their own copies of the state.
     */
    public void notifyCleared() {
        notifyEach(new Action1<TObserver>() {
            @Override
            public void run(final TObserver observer) {
                observer.onCleared();
            }
        });
    }
}
