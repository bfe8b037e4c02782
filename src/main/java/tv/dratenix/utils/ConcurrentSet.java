/*
 * Wraps a copy-on-write list behind set-style calls, so threads can read and write without
 * locking. Every write copies the backing array, and each iterator walks a snapshot of the
 * contents.
 */
package tv.dratenix.utils;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConcurrentSet<T> implements Iterable<T> {

    @Override
    public Iterator<T> iterator() {
        // The iterator sees the contents as of its creation; later add or remove calls do not show
        // up in it.
        return mDictionary.iterator();
    }

    public int getCount() {
        return mDictionary.size();
    }

    public boolean isEmpty() {
        return mDictionary.isEmpty();
    }

    public void clear() {
        mDictionary.clear();
    }

    public boolean has(T item) {
        return mDictionary.contains(item);
    }

    public boolean add(T item) {
        return mDictionary.add(item);
    }

    public boolean remove(T item) {
        return mDictionary.remove(item);
    }

    private final CopyOnWriteArrayList<T> mDictionary = new CopyOnWriteArrayList<>();

}
