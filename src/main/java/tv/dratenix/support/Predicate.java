/*
 * Test on one value, as used by Iterables.any and Iterables.all.
 */
package tv.dratenix.support;

public interface Predicate<T> {
    boolean apply(T source);
}
