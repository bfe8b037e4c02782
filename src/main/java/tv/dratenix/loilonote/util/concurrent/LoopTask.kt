/*
 * Runs each registered task over and over on its own background job and hands each result to that
 * task's handler on the thread that calls loop. Register tasks with register, set handlers with
 * then, then call loop, which blocks. Each entry's promise runs its task, queues a callback that
 * invokes the handler with the result, and repeats. Handlers run one at a time from the shared
 * queue. Cancellation ends the loop, and closing the stack then stops each job.
 */
package tv.dratenix.loilonote.util.concurrent

import java.util.concurrent.BlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import java.io.Closeable

import kotlin.math.min

import tv.dratenix.promise.ArrayCloseableStack
import tv.dratenix.promise.CancelToken
import tv.dratenix.promise.Defer
import tv.dratenix.promise.Promise
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.promiseRepeat
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.ExponentialBackoff

class LoopTask {
	private val entries: MutableList<LoopTaskEntry<*>> = mutableListOf()

	fun <T> register(task: () -> T): LoopTaskEntry<T>
	{
		val entry = LoopTaskEntry<T>(task)
		entries.add(entry)
		return entry
	}

	fun loop(cancelToken: CancelToken)
	{
		// The capacity equals the number of entries, so a task whose result is still waiting
		// blocks in put until this thread takes callbacks.
		val handlerQueue = LinkedBlockingQueue<() -> Unit>(entries.size)

		// Leaving use closes the stack, which closes every LoopTaskJob pushed below.
		ArrayCloseableStack().use { closableStack ->
			entries.forEach {
				val promise = it.promise(handlerQueue)
				closableStack.push(LoopTaskJob(promise))
			}

			// Handlers run on the calling thread until cancelled
			while (!cancelToken.isCanceled) {
				// take blocks until some task queues a result, so cancellation is noticed only
				// after the next callback has run.
				val callback = handlerQueue.take()
				callback()
			}
		}
	}

	class LoopTaskEntry<T>(val task: () -> T)
	{
		/**
		 * The queued callback reads this field when it runs, so a handler set by then after
		 * looping begins still receives later results.
		 */
		var handler: (T) -> Unit = {}

		fun then(handler: (T) -> Unit)
		{
			this.handler = handler
		}

		fun promise(handlerQueue: BlockingQueue<() -> Unit>): Promise<Unit>
		{
			return promiseWhen<Unit> { whenParams ->
				return@promiseWhen promiseRepeat<Unit> { onceParams ->
					val result = task()
					// put blocks while the queue is full, pausing this task until the loop thread
					// catches up.
					handlerQueue.put { this.handler(result) }
					// A successful run sets the failure index back to zero.
					onceParams.index.set(0)
					return@promiseRepeat Defer.success(Unit)
				}.until { loopParams ->
					return@until defer<Boolean> {
						val index = loopParams.index
						val result = loopParams.asResult()

						// Returning true here is the only way the repeat stops.
						if (result.cancelToken.isCanceled) {
							return@defer true
						}

						val error = result.exception

						// Back off before retrying after a failure
						if (error != null) {
							LoiLog.e("Error occurred in loop.", error)
							// min caps the backoff argument at 3, so while the index keeps rising
							// the arguments are 0, 1, 2, 3, 3 and so on.
							ExponentialBackoff.sleep(min(index.getAndIncrement(), 3))
							return@defer false
						}

						return@defer false
					}
				}.get(whenParams)
			}
		}
	}

	class LoopTaskJob(promise: Promise<Unit>): Closeable
	{
		private val executor: ExecutorService = Executors.newSingleThreadExecutor()
		// The promise runs on this job's own single-thread executor.
		private val canceller = promise.finish {  }.submitOn(executor)

		override fun close()
		{
			LoiLog.d("Enter end job")

			canceller.cancel()
			executor.shutdown()
			// Waits with no practical time limit for the job's thread to finish.
			executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS)

			LoiLog.d("Leave end job")
		}
	}
}
