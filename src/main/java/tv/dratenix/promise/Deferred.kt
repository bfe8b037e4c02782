package tv.dratenix.promise

import java.util.concurrent.CountDownLatch

/**
 * The outcome of a step, either already known or completed later by another thread (for example
 * work posted to the UI thread). A chain waits for it before it goes on.
 */
class Deferred<out T> internal constructor() {
    private val done = CountDownLatch(1)

    @Volatile
    private var result: Result<out T>? = null

    internal constructor(result: Result<out T>) : this() {
        complete(result)
    }

    internal fun complete(result: Result<out @UnsafeVariance T>): Boolean {
        synchronized(done) {
            // Only the first completion counts. Later calls return false and leave the outcome
            // unchanged.
            if (this.result != null) return false
            this.result = result
        }
        // countDown comes after result is set, so a waiter woken by the latch always sees it.
        done.countDown()
        return true
    }

    /**
     * Waits for a part of the chain that runs on another thread and has been interrupted with it
     * when cancelled, so it ends soon; the interrupt is kept for the caller.
     */
    internal fun awaitOutcome(): Result<out T> {
        var interrupted = false
        while (true) {
            try {
                // The wait is retried after an interrupt rather than left early, since result may
                // still be null.
                done.await()
                break
            } catch (e: InterruptedException) {
                interrupted = true
            }
        }
        if (interrupted) Thread.currentThread().interrupt()
        return result!!
    }

    /**
     * Waits until the outcome is known and returns it. An interrupted wait gives a failed result.
     */
    fun asResult(): Result<out T> {
        try {
            done.await()
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            return Results.fail(e)
        }
        return result!!
    }
}
