/*
 * Hands out one shared scheduler per string key, kept alive by reference counting. Each
 * ScopedScheduler takes a reference from the shared Context when it is built and gives it back on
 * close. When the count for a key drops to zero, the entry is removed, and the next request builds
 * a new scheduler. Two ScopedSchedulers with the same key share one Scheduler instance.
 */
package tv.dratenix.loilonote.util.concurrent

import android.support.v4.util.ArrayMap

import java.io.Closeable
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import tv.dratenix.promise.Scheduler

class SerialSchedulerMap
{
	private val context = Context()

	fun get(key: String): ScopedScheduler
	{
		return ScopedScheduler(context, key)
	}

	class Context
	{
		private val lock: Lock = ReentrantLock()
		private val map: MutableMap<String, SharedScheduler> = ArrayMap()

		fun get(key: String): Scheduler
		{
			lock.withLock {
				// The lookup, creation and count increment all happen under one lock, so two
				// callers for a new key share one scheduler.
				val sharedScheduler = map[key] ?: run {
					val newSharedScheduler = SharedScheduler()
					map[key] = newSharedScheduler
					newSharedScheduler
				}

				return sharedScheduler.get()
			}
		}

		fun release(key: String)
		{
			lock.withLock {
				val sharedScheduler = map[key] ?: return

				// Example: two scopes for one key give a count of 2. Closing one leaves 1, so the
				// entry is kept. Closing the other reaches 0 and removes it.
				if (sharedScheduler.release() > 0) {
					return
				}

				map.remove(key)
			}
		}
	}

	private class SharedScheduler
	{
		private val refCount = AtomicInteger()
		private val scheduler = Scheduler(1)

		fun get(): Scheduler
		{
			refCount.incrementAndGet()
			return scheduler
		}

		fun release(): Int
		{
			return refCount.decrementAndGet()
		}
	}

	class ScopedScheduler(private val context: Context, private val key: String): Closeable
	{
		// The reference is taken at construction, so every ScopedScheduler must be closed to
		// release it.
		private val scheduler: Scheduler = context.get(key)
		private var isClosed = false

		fun get(): Scheduler
		{
			return scheduler
		}

		override fun close()
		{
			// Without this guard, a second close would decrement the count again and could remove
			// a scheduler still in use by another scope.
			if (isClosed) {
				return
			}

			isClosed = true
			context.release(key)
		}
	}
}
