package tv.dratenix.promise

import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicInteger

/**
 * The state one run of a chain carries from step to step: cancel token, tag, scope, and the
 * counter of the loop it runs in. It is also what the first step of a chain and the body of a
 * repeat receive.
 */
internal class Execution(
    private val cancelToken: CancelToken,
    private val scope: ArrayCloseableStack,
    private val tag: Any?,
    private val index: AtomicInteger
) : WhenParams, RepeatParams {
    /**
     * Cancel token of a run, cancelled by its canceller or with the run it was started from.
     * Cancelling also interrupts the threads that run the chain at that moment, so that a step
     * blocked in a wait (or looping until interrupted) ends.
     */
    class Token(private val parent: CancelToken?) : CancelToken, Canceller {
        /**
         * This is volatile so that isCanceled sees a cancel made on another thread without taking
         * the lock.
         */
        @Volatile
        private var canceled = false
        /**
         * Maps each thread to how many times it entered. A thread can enter more than once when
         * nested parts run on it, and it is removed only at its last exit.
         */
        private val threads = HashMap<Thread, Int>()

        /**
         * A child reads its parent live, so cancelling the parent cancels every child without
         * walking them.
         */
        override fun isCanceled(): Boolean = canceled || parent?.isCanceled == true

        override fun cancel() {
            // The flag is set and the threads interrupted under the lock, so a thread either exits
            // first or gets the interrupt.
            synchronized(threads) {
                canceled = true
                threads.keys.forEach { it.interrupt() }
            }
        }

        /** The current thread starts running a part of the chain (of this token or a child). */
        fun enter() {
            // The thread also registers with every Token ancestor, so a cancel anywhere up the
            // chain interrupts it.
            val thread = Thread.currentThread()
            synchronized(threads) { threads[thread] = (threads[thread] ?: 0) + 1 }
            (parent as? Token)?.enter()
        }

        /** The current thread has ended its part; an interrupt meant for the chain is dropped. */
        fun exit() {
            (parent as? Token)?.exit()
            val thread = Thread.currentThread()
            synchronized(threads) {
                val count = threads[thread] ?: 0
                if (count <= 1) threads.remove(thread) else threads[thread] = count - 1
            }
        }
    }

    /**
     * Token, scope and tag stay the same; only the loop counter changes, for a nested loop.
     */
    fun withIndex(index: AtomicInteger) = Execution(cancelToken, scope, tag, index)

    override fun getCancelToken() = cancelToken
    override fun getScope() = scope
    override fun getTag() = tag
    override fun getIndex() = index

    val isCanceled: Boolean get() = cancelToken.isCanceled

    fun <T> success(value: T): Result<T> = Result(value, null, cancelToken)

    fun <T> failure(exception: Exception): Result<T> = Result(null, exception, cancelToken)

    /**
     * Runs a step callback and waits for the deferred it returns. A thrown exception fails the
     * step; a null deferred too.
     */
    fun <T> call(step: Callable<Deferred<T>?>): Result<out T> {
        val deferred = try {
            step.call()
        } catch (e: Exception) {
            return failure(e)
        } ?: return failure(NullPointerException("A step returned no deferred."))
        return adopt(deferred.asResult())
    }

    /** Restates a finished result as an outcome of this run. */
    fun <T> adopt(result: Result<out T>): Result<out T> {
        // A result whose token reads cancelled becomes the fixed cancel, whatever value or
        // exception it holds.
        if (result.cancelToken.isCanceled) return Results.cancel()
        val exception = result.exception
        if (exception != null) return failure(exception)
        // The value is rewrapped with this run's token, so a later cancel of the run shows in it.
        return success(result.value)
    }
}

/** What the callbacks that see a whole outcome receive. */
internal class StepParams<T>(
    private val result: Result<out T>,
    private val execution: Execution
) : ThenParams<T>, FinishParams<T>, WatchParams<T> {
    @Suppress("UNCHECKED_CAST")
    override fun asResult(): Result<T> = result as Result<T>
    override fun getValue(): T = result.value
    override fun getException(): Exception? = result.exception
    override fun asDeferred(): Deferred<T> = Deferred(result)
    override fun getCancelToken() = result.cancelToken
    override fun getScope() = execution.scope
    override fun getTag() = execution.tag
}

/** What a failure callback receives. */
internal class FailStepParams<T>(
    private val result: Result<out T>,
    private val execution: Execution
) : FailParams<T> {
    @Suppress("UNCHECKED_CAST")
    override fun asResult(): Result<T> = result as Result<T>
    /**
     * These params are made only for a failed result, so the exception is set.
     */
    override fun getException(): Exception = result.exception!!
    override fun asDeferred(): Deferred<T> = Deferred(result)
    override fun getCancelToken() = result.cancelToken
    override fun getScope() = execution.scope
    override fun getTag() = execution.tag
}

/** What an until check receives. */
internal class LoopParams(
    private val result: Result<out Any?>,
    private val execution: Execution
) : UntilParams {
    @Suppress("UNCHECKED_CAST")
    override fun asResult(): Result<Any> = result as Result<Any>
    override fun getIndex() = execution.index
    override fun getCancelToken() = result.cancelToken
    override fun getScope() = execution.scope
    override fun getTag() = execution.tag
}
