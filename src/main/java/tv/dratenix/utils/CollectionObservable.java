/*
 * A concrete observable of items of T, notifying CollectionObserver<T> instances.
 */
package tv.dratenix.utils;

public final class CollectionObservable<T> extends CollectionObservableBase<T, CollectionObserver<T>> {
}
