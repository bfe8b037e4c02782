package tv.dratenix.promise.kotlin

import tv.dratenix.promise.Cancellable
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.Dispatcher
import java.util.concurrent.Callable

//
// Work on the UI thread...
//

// Posts the block to the UI thread, even when called there.
fun postOnUi(block: () -> Unit) {
    // Runnable(block) adapts the Kotlin lambda to the Java interface.
    Dispatcher.getMainDispatcher().post(Runnable(block))
}

// Posts the block to the UI thread after the delay; cancel takes it off if it has not run.
fun postOnUiWithCancel(block: () -> Unit, delayMillis: Long): Cancellable {
    return Dispatcher.getMainDispatcher().postWithCancel(Runnable(block), delayMillis)
}

/**
 * No delay, but the block can still be cancelled until it runs.
 */
fun postOnUiWithCancel(block: () -> Unit): Cancellable {
    return postOnUiWithCancel(block, 0L)
}

// Runs the block now when on the UI thread, else posts it there.
fun runOnUi(block: () -> Unit) {
    Dispatcher.getMainDispatcher().run(Runnable(block))
}

// Calls the block on the UI thread; the deferred completes with its value or what it throws.
fun <T> callOnUi(block: () -> T): Deferred<T> {
    return Dispatcher.getMainDispatcher().call(Callable(block))
}
