package tv.dratenix.promise

import tv.dratenix.support.LoiLog
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * A chain of steps that runs only when it is submitted, or taken into a running chain with get.
 * The steps run one after another on the thread that runs the chain; a step that returns a
 * deferred still to be completed (work posted to the UI thread) is waited for. Cancelling marks
 * the chain's token and interrupts the threads running it; a cancelled chain skips its success and
 * failure steps, while then, finish and watch steps still run and see it cancelled. What the
 * steps push onto the scope is closed when the submitted chain has ended.
 */
abstract class Promise<out T> internal constructor() {
    /** Runs the chain within a run; an Exception never escapes, it becomes a failed result. */
    internal abstract fun run(execution: Execution): Result<out T>

    /** Runs the callback with the value when this succeeded; failure and cancel pass by. */
    @Suppress("UNCHECKED_CAST")
    fun <R> succeeded(callback: SuccessCallback<in T, R>): Promise<R> = step { execution ->
        val result = run(execution)
        // Failure and cancel pass on, with only their type changed.
        if (!result.isSucceeded) {
            cast(result)
        } else {
            execution.call {
                (callback as SuccessCallback<T, R>).run(SuccessParams(result.value, execution.cancelToken, execution.scope, execution.tag))
            }
        }
    }

    /** Runs the callback when this failed, and takes its outcome instead; cancel passes by. */
    fun failed(callback: FailCallback<@UnsafeVariance T>): Promise<T> = step { execution ->
        val result = run(execution)
        // Success and cancel pass on, so only a failure reaches the callback.
        if (!result.isFailed) {
            result
        } else {
            execution.call { callback.run(FailStepParams(result, execution)) }
        }
    }

    /** Runs the callback whatever this ended in, and takes its outcome. */
    @Suppress("UNCHECKED_CAST")
    fun <R> then(callback: ThenCallback<in T, R>): Promise<R> = step { execution ->
        val result = run(execution)
        // This runs on a cancelled chain too, and the callback's outcome replaces this one.
        execution.call { (callback as ThenCallback<T, R>).run(StepParams(result, execution)) }
    }

    /** Runs the callback whatever this ended in; the outcome passes on unless the callback throws. */
    fun finish(callback: FinishCallback<@UnsafeVariance T>): Promise<T> = step { execution ->
        val result = run(execution)
        // A throw from the callback becomes a failure, and the chain's own outcome is lost.
        try {
            callback.run(StepParams(result, execution))
            result
        } catch (e: Exception) {
            execution.failure(e)
        }
    }

    /** Lets the callback see the outcome, which passes on unless the callback throws. */
    fun watch(callback: WatchCallback<@UnsafeVariance T>): Promise<T> = step { execution ->
        val result = run(execution)
        try {
            callback.run(StepParams(result, execution))
            result
        } catch (e: Exception) {
            execution.failure(e)
        }
    }

    /** Replaces the value of a success (null too, for a Promise<Void>). */
    @Suppress("UNCHECKED_CAST")
    fun <R> exchange(value: R?): Promise<R> = step { execution ->
        val result = run(execution)
        // The cast is unchecked, so a wrong type for R surfaces only where the value is read.
        if (!result.isSucceeded) cast(result) else execution.success(value as R)
    }

    /**
     * Runs this again and again until the callback answers true; the last round's outcome is the
     * loop's. The rounds share one counter (RepeatParams.index, UntilParams.index) that only they
     * move. A cancelled chain ends the loop.
     */
    fun until(callback: UntilCallback): Promise<T> = step { outer ->
        val execution = outer.withIndex(AtomicInteger())
        var outcome: Result<out T>
        while (true) {
            val result = run(execution)
            // The check sees each round's outcome, including failed and cancelled ones.
            val stop = execution.call<Any?> { callback.run(LoopParams(result, execution)) }
            // A check that fails or is cancelled ends the loop with the check's own outcome.
            if (!stop.isSucceeded) {
                outcome = cast(stop)
                break
            }
            // Only a Boolean true stops. A cancel also ends the loop, so it does not spin on a
            // dead chain.
            if (stop.value == true || execution.isCanceled) {
                outcome = result
                break
            }
        }
        outcome
    }

    /** The same chain, run on the given executor; the chain that takes it in waits for it. */
    fun promiseOn(executor: Executor): Promise<T> = step { execution ->
        runOn(executor, execution).awaitOutcome()
    }

    /** Starts the chain on a background thread. */
    fun submit(): Canceller = submitOn(DEFAULT_EXECUTOR)

    /** Starts the chain on the executor; its scope is closed when it has ended. */
    fun submitOn(executor: Executor): Canceller {
        // This is a root token, cancelled only through the returned canceller.
        val token = Execution.Token(null)
        val scope = ArrayCloseableStack()
        val execution = Execution(token, scope, null, AtomicInteger())
        executor.execute {
            // The thread is registered so that a cancel interrupts it while the chain runs.
            token.enter()
            try {
                val result = run(execution)
                if (result.isFailed) {
                    // Cancelled chains are not logged, since isFailed excludes them.
                    LoiLog.d("Promise failed.", result.exception)
                }
            } finally {
                token.exit()
                // An interrupt from a cancel that came as the chain ended is not left to the
                // executor's next task.
                if (token.isCanceled) Thread.interrupted()
                // The scope is closed last, so the steps can use what they pushed until the whole
                // chain ends.
                closeQuietly(scope)
            }
        }
        // The token is returned at once; the chain may not have started yet.
        return token
    }

    /** Runs the chain here, as a part of the chain that the parent state belongs to. */
    fun get(parent: TaggedCancelState): Deferred<T> = Deferred(run(child(parent)))

    /** Runs the chain on the executor, as a part of the parent's chain, and waits for it. */
    fun getOn(executor: Executor, parent: Tagged): Deferred<T> =
        Deferred(runOn(executor, child(parent)).awaitOutcome())

    internal fun runOn(executor: Executor, execution: Execution): Deferred<T> {
        val deferred = Deferred<T>()
        try {
            executor.execute {
                // Only a Token tracks threads; any other token is only read for cancel.
                val token = execution.cancelToken as? Execution.Token
                token?.enter()
                // This stays null when run throws an Error, and the deferred still completes so
                // its waiters do not hang.
                var result: Result<out T>? = null
                try {
                    result = run(execution)
                } finally {
                    token?.exit()
                    // The interrupt is cleared after exit, so no later cancel of this run can
                    // interrupt the pooled thread.
                    if (execution.isCanceled) Thread.interrupted()
                    deferred.complete(result ?: execution.failure(IllegalStateException("Chain ended abnormally.")))
                }
            }
        } catch (e: RuntimeException) {
            // The executor refused the task, for example after shutdown, so the deferred fails
            // rather than staying open.
            deferred.complete(execution.failure(e))
        }
        return deferred
    }

    internal companion object {
        /**
         * A cached pool makes threads on demand and reuses idle ones. They are daemon threads so
         * they do not keep the process alive.
         */
        val DEFAULT_EXECUTOR: Executor = Executors.newCachedThreadPool(object : ThreadFactory {
            private val count = AtomicInteger()

            override fun newThread(r: Runnable) = Thread(r, "promise-" + count.incrementAndGet()).apply {
                isDaemon = true
            }
        })

        /**
         * Every operator is built with this: it makes a Promise whose run is the body.
         */
        inline fun <R> step(crossinline body: (Execution) -> Result<out R>): Promise<R> = object : Promise<R>() {
            override fun run(execution: Execution) = body(execution)
        }

        @Suppress("UNCHECKED_CAST")
        fun <R> cast(result: Result<*>): Result<out R> = result as Result<out R>

        /**
         * The child token reads the parent's cancel. Scope and loop counter are shared when the
         * parent has them, and fresh otherwise.
         */
        fun child(parent: Tagged): Execution = Execution(
            Execution.Token((parent as? TaggedCancelState)?.cancelToken),
            (parent as? ExecutionContext)?.scope ?: ArrayCloseableStack(),
            parent.tag,
            (parent as? EntryParams)?.index ?: AtomicInteger()
        )

        /**
         * Close failures are logged, not thrown, so they never escape the executor task.
         */
        fun closeQuietly(scope: ArrayCloseableStack) {
            try {
                scope.close()
            } catch (e: IOException) {
                LoiLog.w("Failed to close the scope.", e)
            } catch (e: RuntimeException) {
                LoiLog.w("Failed to close the scope.", e)
            }
        }

        /** A chain that starts with the callback. */
        fun <T> start(callback: WhenCallback<T>): Promise<T> = step { execution ->
            if (execution.isCanceled) Results.cancel() else execution.call { callback.run(execution) }
        }

        /** A chain with a known outcome. */
        fun <T> of(outcome: Result<out T>): Promise<T> = step { execution -> execution.adopt(outcome) }

        /**
         * A chain that runs all the chains at once and succeeds with their values in their order;
         * the first failure (in that order) fails it, after all of them have ended.
         */
        fun <T> all(promises: List<Promise<T>>): Promise<List<T>> = step { execution ->
            val started = promises.map { it.runOn(DEFAULT_EXECUTOR, execution) }
            val values = ArrayList<T>(started.size)
            var outcome: Result<out List<T>>? = null
            // Every chain is awaited, even after a failure, so none still runs when this one ends.
            for (deferred in started) {
                val result = deferred.awaitOutcome()
                // The first non-success in list order wins, cancel included.
                if (outcome == null && !result.isSucceeded) {
                    outcome = cast(execution.adopt(result))
                }
                values.add(result.value)
            }
            // An empty list succeeds at once with an empty list.
            outcome ?: execution.success(values)
        }
    }
}
