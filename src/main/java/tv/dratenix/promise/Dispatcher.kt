package tv.dratenix.promise

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.Callable

/**
 * Runs work on the thread of a looper; the main dispatcher is the UI thread's.
 */
class Dispatcher private constructor(looper: Looper) {
    private val handler = Handler(looper)

    /**
     * Compared by thread, so run() runs inline on this looper's thread and posts from every other
     * thread.
     */
    private val isCurrentThread: Boolean
        get() = handler.looper.thread === Thread.currentThread()

    /** Runs the work now when on this dispatcher's thread, else posts it. */
    fun run(runnable: Runnable) {
        // Inline work can run before run() returns and ahead of work already posted; use post when
        // queue order matters.
        if (isCurrentThread) runnable.run() else post(runnable)
    }

    fun post(runnable: Runnable) {
        handler.post(runnable)
    }

    fun post(runnable: Runnable, delayMillis: Long) {
        handler.postDelayed(runnable, delayMillis)
    }

    /** Posts the work after the delay; cancelling takes it off the queue if it has not run yet. */
    fun postWithCancel(runnable: Runnable, delayMillis: Long): Cancellable {
        // A fresh token per call, so cancelling removes only this post and none of the handler's
        // other work.
        val token = Any()
        // Uptime-based, so the delay does not count time the device spends in deep sleep.
        handler.postAtTime(runnable, token, SystemClock.uptimeMillis() + delayMillis)
        return Cancellable { handler.removeCallbacksAndMessages(token) }
    }

    /**
     * Calls the work on this dispatcher's thread: now when already there, else posted. The
     * returned deferred completes with its value or exception.
     */
    fun <T> call(callable: Callable<T>): Deferred<T> {
        val deferred = Deferred<T>()
        run(Runnable {
            // Exceptions become a failed outcome instead of reaching the looper; Errors are not
            // caught.
            deferred.complete(
                try {
                    Results.success(callable.call())
                } catch (e: Exception) {
                    Results.fail(e)
                }
            )
        })
        return deferred
    }

    companion object {
        @Volatile
        private var main: Dispatcher? = null

        // The looper is compared, not just kept, so that a new main looper (a test's) gets a new
        // handler.
        @JvmStatic
        fun getMainDispatcher(): Dispatcher {
            val current = main
            if (current != null && current.handler.looper === Looper.getMainLooper()) return current
            // Two threads may both build a dispatcher here; either one works, since both use the
            // main looper.
            return Dispatcher(Looper.getMainLooper()).also { main = it }
        }
    }
}
