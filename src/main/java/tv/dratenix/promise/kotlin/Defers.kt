package tv.dratenix.promise.kotlin

import tv.dratenix.promise.Defer
import tv.dratenix.promise.Deferred

//
// Deferred outcomes for step callbacks to return...
//

// Runs the block now: its value is a success, what it throws a failure.
fun <T> defer(block: () -> T): Deferred<T> {
    // Only Exceptions become failures; an Error thrown by the block propagates to the caller.
    return try {
        Defer.success(block())
    } catch (e: Exception) {
        Defer.fail(e)
    }
}

fun <T> deferSuccess(value: T): Deferred<T> {
    return Defer.success(value)
}

@JvmName("deferSuccessOf")
fun <T> T.deferSuccess(): Deferred<T> {
    return Defer.success(this)
}

// A Throwable that is not an Exception is wrapped, since outcomes carry Exceptions.
fun <T> deferFail(exception: Throwable): Deferred<T> {
    return Defer.fail(exception as? Exception ?: RuntimeException(exception))
}

@JvmName("deferFailOf")
fun <T> Throwable.deferFail(): Deferred<T> {
    return deferFail(this)
}

/**
 * Another name for deferFail, with the same wrapping of non-Exception throwables.
 */
fun <T> deferFailure(exception: Throwable): Deferred<T> {
    return deferFail(exception)
}

fun <T> deferCancel(): Deferred<T> {
    return Defer.cancel()
}
