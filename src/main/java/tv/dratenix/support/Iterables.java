/*
 * Static helpers that query or copy any Iterable by walking its iterator. skip wraps the source
 * lazily, and each new iterator fast-forwards past the first elements. Results for missing
 * elements are null, so a null element and an absent one look the same.
 */
package tv.dratenix.support;

import java.util.ArrayList;
import java.util.Iterator;

public final class Iterables {

    private Iterables() {
    }

    public static <T> T first(Iterable<T> source) {
        Iterator<T> iter = source.iterator();
        // Returns null both for an empty source and when the first element itself is null.
        return iter.hasNext() ? iter.next() : null;
    }

    public static <T> T last(Iterable<T> source) {
        Iterator<T> iter = source.iterator();
        // The whole source is consumed. An empty source leaves this null.
        T last = null;
        while (iter.hasNext()) {
            last = iter.next();
        }
        return last;
    }

    public static <T> boolean any(Iterable<T> source, Predicate<T> predicate) {
        for (T t : source) {
            if (predicate.apply(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only checks that one element exists. The fetched element is discarded.
     */
    public static <T> boolean any(Iterable<T> source) {
        Iterator<T> iter = source.iterator();
        if (iter.hasNext()) {
            iter.next();
            return true;
        } else {
            return false;
        }
    }

    public static <T> boolean all(Iterable<T> source, Predicate<T> predicate) {
        for (T t : source) {
            if (!predicate.apply(t)) {
                return false;
            }
        }
        return true;
    }

    public static <T> T get(Iterable<T> source, int index) {
        // A negative index skips the loop. An index past the end lets the loop finish, so index 2
        // over [a, b] returns null.
        if (index >= 0) {
            int i = 0;
            for (T t : source) {
                if (i == index) {
                    return t;
                }
                i++;
            }
        }
        return null;
    }

    public static <T> ArrayList<T> toList(Iterable<T> source) {
        ArrayList<T> dest = new ArrayList<>();
        for (T t : source) {
            dest.add(t);
        }
        return dest;
    }

    public static <T> int count(Iterable<T> source) {
        int count = 0;
        for (T t : source) {
            count++;
        }
        return count;
    }

    /**
     * Nothing is skipped yet. Each call to iterator() on the result starts a fresh source iterator
     * and skips again.
     */
    public static <T> Iterable<T> skip(Iterable<T> source, int skip) {
        return new SkipIterable<>(source, skip);
    }

    private static class SkipIterable <T> implements Iterable<T> {

        private final Iterable<T> mSource;

        private final int mSkip;

        public SkipIterable(Iterable<T> source, int skip) {
            mSource = source;
            mSkip = skip;
        }

        @Override
        public Iterator<T> iterator() {
            return new SkipIterator<>(mSource.iterator(), mSkip);
        }
    }

    private static class SkipIterator <T> implements Iterator<T> {

        private final Iterator<T> mSource;

        /**
         * Skipping happens here, once per iterator. With skip 3 over [a, b], both elements are
         * consumed, hasNext stops the loop, and the result is empty. A zero or negative skip
         * consumes nothing.
         */
        public SkipIterator(Iterator<T> source, int skip) {
            mSource = source;
            if (mSource.hasNext()) {
                for (int i = 0; i < skip && mSource.hasNext(); i++) {
                    mSource.next();
                }
            }
        }

        @Override
        public boolean hasNext() {
            return mSource.hasNext();
        }

        @Override
        public T next() {
            return mSource.next();
        }

        @Override
        public void remove() {
            // Removal acts directly on the source iterator, so it can affect the underlying
            // collection.
            mSource.remove();
        }
    }
}
