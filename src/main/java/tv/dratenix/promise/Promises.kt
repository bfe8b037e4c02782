package tv.dratenix.promise

/**
 * Starts chains.
 */
object Promises {
    /** A chain whose first step is the callback. */
    @JvmStatic
    fun <T> `when`(callback: WhenCallback<T>): Promise<T> = Promise.start(callback)

    /** Runs the chains at once; succeeds with their values in order, or fails with the first failure. */
    @JvmStatic
    fun <T> whenAll(promises: List<Promise<T>>): Promise<List<T>> = Promise.all(promises)

    /** A chain that succeeds with the value. */
    @JvmStatic
    fun <T> success(value: T): Promise<T> = Promise.of(Results.success(value))

    /** A chain that fails with the exception. */
    @JvmStatic
    fun <T> fail(exception: Exception): Promise<T> = Promise.of(Results.fail<T>(exception))
}
