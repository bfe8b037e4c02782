/*
 * Callback taking one argument and returning nothing, as used by Inline.apply.
 */
package tv.dratenix.support;

public interface Action1<T> {
    void run(T param);
}
