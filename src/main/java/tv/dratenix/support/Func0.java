package tv.dratenix.support;

/**
 * Callback with no arguments that produces a value of type T.
 */
public interface Func0<T> {
    T run();
}
