package tv.dratenix.promise

/**
 * Makes finished deferred outcomes for step callbacks to return.
 */
object Defer {
    /**
     * Each deferred is already complete, so a chain waiting on it never blocks.
     */
    @JvmStatic
    fun <T> success(value: T): Deferred<T> = Deferred(Results.success(value))

    @JvmStatic
    fun <T> fail(exception: Exception): Deferred<T> = Deferred(Results.fail<T>(exception))

    @JvmStatic
    fun <T> cancel(): Deferred<T> = Deferred(Results.cancel<T>())
}
