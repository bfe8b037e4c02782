/*
 * Keeps a set of observers that can change while a notification is running, and passes each of
 * them to an action.
 */
package tv.dratenix.utils;

import java.util.concurrent.CopyOnWriteArraySet;

import tv.dratenix.support.Action1;

public class ConcurrentObservable<T> {
    /**
     * Adding the same observer again has no effect, and iteration works on a snapshot, so
     * observers can register or unregister during notifyEach without a
     * ConcurrentModificationException.
     */
    protected final CopyOnWriteArraySet<T> mObservers = new CopyOnWriteArraySet<>();

    public void registerObserver(T observer) {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }
        mObservers.add(observer);
    }

    public void unregisterObserver(T observer) {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }
        mObservers.remove(observer);
    }

    public void unregisterAll() {
        mObservers.clear();
    }

    /**
     * An exception thrown by one observer's action stops the loop, so the remaining observers are
     * not notified.
     */
    public void notifyEach(final Action1<T> action) {
        for (T t : mObservers) {
            action.run(t);
        }
    }
}
