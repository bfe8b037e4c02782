/*
 * Runs a block against an instance, then returns that same instance.
 */
package tv.dratenix.support;

public final class Inline {

    private Inline() {
    }

    public static <T>T apply(T instance, Action1<T> block) {
        block.run(instance);
        return instance;
    }
}
